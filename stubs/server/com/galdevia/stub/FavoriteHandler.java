// 桩服务器的一部分：代替应用的收藏服务器 http://api.example/（c=favorite）。
package com.galdevia.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * c=favorite：按 type 分两类，每个用户的数据保存在内存里（按 uid），请求都先用 UserHandler.check 校验登录。
 * <p>type=music2（module/MusicFavorite），item=tag 为歌单，item=song 为歌曲；歌单 id "-1" 是播放历史，"0" 是我的收藏，
 * 用户自建的歌单 id 从 1 起：</p>
 * <ul>
 * <li>add：item=tag 带 tagname、web，应答 tagId；item=song 带 tagid、web、albumname、albumid、authorname、authorid、
 * lrcid、songname、songid、progress，同一歌单里已有同站点同 songid 的歌曲时只更新进度并移到最前；</li>
 * <li>del：item=tag 带 tagid 删除自建歌单及其歌曲；item=song 带 favid 删除一首，带 tagid 删除该歌单的全部歌曲；</li>
 * <li>edit：item=tag 带 tagid、tagname 改名；item=song 带 tagid、favid、songname、authorname；</li>
 * <li>my：item=tag 列出歌单 list:[{tagId,tagName,time}]（"0" 我的收藏在最前）；item=song 带 tagid 列出歌曲
 * list:[{type,web,webname,albumName,albumId,authorName,authorId,songName,songId,lrcId,progress,favId,tagId,time}]，新的在前。</li>
 * </ul>
 * <p>type=audio（module/Favorite），love=1 为收藏、mark=1 为收听历史，按 web+albumid 一张专辑一项：</p>
 * <ul>
 * <li>add：web、albumname、albumid、pageId、filename、fileid、progress，已有时更新并移到最前；</li>
 * <li>del：web、albumid 与 love=0 或 mark=0，albumid 为 all 时清空该列表；</li>
 * <li>my：love=1 或 mark=1，list:[{type,web,albumName,albumId,pageId,fileName,fileId,progress,love,mark,timestamp,user}]，
 * timestamp 为 yyyy-MM-dd HH:mm。</li>
 * </ul>
 */
public class FavoriteHandler implements Handler {
    public static final String HOST = "api.example";
    public static final String C = "favorite";

    /** 收藏或歌单不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 歌单名已存在 */
    public static final int ERRNO_EXISTS = 6;
    /** 默认的列表不能删除或改名 */
    public static final int ERRNO_FIXED = 7;
    /** 未知的类型或方法 */
    public static final int ERRNO_METHOD = 404;

    private static final String HISTORY = "-1";
    private static final String FAVORITE = "0";

    private static class Tag {
        String tagId, tagName, web, time;
    }

    private static class Song {
        String favId, tagId, web, albumName, albumId, authorName, authorId, songName, songId, lrcId, progress, time;
    }

    private static class Audio {
        boolean love;
        String web, albumName, albumId, pageId, fileName, fileId, progress, timestamp;
    }

    private static class Data {
        final List<Tag> tags = new ArrayList<Tag>();
        final List<Song> songs = new ArrayList<Song>();
        final List<Audio> audio = new ArrayList<Audio>();
    }

    private static final Map<String, Data> users = new HashMap<String, Data>();
    private static int nextTag = 1;
    private static int nextFav = 1;

    @Override
    public String handle(Request r) throws Exception {
        UserHandler.Account a = UserHandler.check(r);
        String type = r.param("type");
        String method = r.param("method");
        synchronized (users) {
            Data d = users.get(a.uid);
            if (d == null) {
                d = new Data();
                users.put(a.uid, d);
            }
            if (type.equals("music2")) {
                boolean tag = r.param("item").equals("tag");
                switch (method) {
                    case "add": return tag ? addTag(r, d) : addSong(r, d);
                    case "del": return tag ? delTag(r, d) : delSong(r, d);
                    case "edit": return tag ? editTag(r, d) : editSong(r, d);
                    case "my": return tag ? myTags(d) : mySongs(r, d);
                    default: break;
                }
            } else if (type.equals("audio")) {
                switch (method) {
                    case "add": return addAudio(r, d);
                    case "del": return delAudio(r, d);
                    case "my": return myAudio(r, d, a.username);
                    default: break;
                }
            } else {
                throw new Failure(ERRNO_METHOD, "收藏类型错误。");
            }
            throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    /*********************** music2 ***********************/

    private static String addTag(Request r, Data d) {
        String name = r.require("tagname", "缺少歌单名称。");
        String web = r.require("web", "缺少站点id。");
        for (Tag t : d.tags) {
            if (t.tagName.equals(name)) throw new Failure(ERRNO_EXISTS, "歌单“" + name + "”已存在。");
        }
        Tag t = new Tag();
        t.tagId = String.valueOf(nextTag++);
        t.tagName = name;
        t.web = web;
        t.time = now();
        d.tags.add(t);
        return Reply.ok("已新建歌单“" + name + "”。").put("tagId", t.tagId).toString();
    }

    private static String addSong(Request r, Data d) {
        String tagId = r.require("tagid", "缺少歌单id。");
        String tagName = tagName(d, tagId);
        String web = r.require("web", "缺少站点id。");
        String songId = r.require("songid", "收藏内容的文件id为空。");
        Song s = null;
        for (Song x : d.songs) {
            if (x.tagId.equals(tagId) && x.web.equals(web) && x.songId.equals(songId)) s = x;
        }
        if (s == null) {
            s = new Song();
            s.favId = String.valueOf(nextFav++);
            s.tagId = tagId;
            s.web = web;
            s.songId = songId;
        }
        d.songs.remove(s);
        s.albumName = r.param("albumname");
        s.albumId = r.param("albumid");
        s.authorName = r.param("authorname");
        s.authorId = r.param("authorid");
        s.songName = r.require("songname", "收藏内容的文件名为空。");
        s.lrcId = r.param("lrcid");
        s.progress = r.param("progress");
        s.time = now();
        d.songs.add(0, s);
        return Reply.ok(tagId.equals(HISTORY) ? "已记录播放历史。" : "已加入" + tagName + "。").toString();
    }

    private static String delTag(Request r, Data d) {
        Tag t = userTag(d, r.require("tagid", "缺少歌单id。"));
        d.tags.remove(t);
        for (Iterator<Song> i = d.songs.iterator(); i.hasNext(); ) {
            if (i.next().tagId.equals(t.tagId)) i.remove();
        }
        return Reply.ok("已删除歌单“" + t.tagName + "”。").toString();
    }

    private static String delSong(Request r, Data d) {
        String tagId = r.param("tagid");
        if (!tagId.isEmpty()) {
            String name = tagName(d, tagId);
            for (Iterator<Song> i = d.songs.iterator(); i.hasNext(); ) {
                if (i.next().tagId.equals(tagId)) i.remove();
            }
            return Reply.ok("已清空" + name + "。").toString();
        }
        d.songs.remove(song(d, "", r.require("favid", "缺少收藏id。")));
        return Reply.ok("删除成功。").toString();
    }

    private static String editTag(Request r, Data d) {
        Tag t = userTag(d, r.require("tagid", "缺少歌单id。"));
        String name = r.require("tagname", "缺少歌单名称。");
        for (Tag x : d.tags) {
            if (x != t && x.tagName.equals(name)) throw new Failure(ERRNO_EXISTS, "歌单“" + name + "”已存在。");
        }
        t.tagName = name;
        return Reply.ok("歌单已改名为“" + name + "”。").toString();
    }

    private static String editSong(Request r, Data d) {
        String tagId = r.require("tagid", "缺少歌单id。");
        Song s = song(d, tagId, r.require("favid", "缺少收藏id。"));
        s.songName = r.require("songname", "缺少歌曲名称。");
        s.authorName = r.require("authorname", "缺少歌手名称。");
        return Reply.ok("修改成功。").toString();
    }

    private static String myTags(Data d) {
        Json.Arr list = new Json.Arr();
        list.add(new Json.Obj().put("tagId", FAVORITE).put("tagName", "我的收藏").put("time", ""));
        for (Tag t : d.tags) {
            list.add(new Json.Obj().put("tagId", t.tagId).put("tagName", t.tagName).put("time", t.time));
        }
        return Reply.ok("获取歌单成功。").put("list", list).toString();
    }

    private static String mySongs(Request r, Data d) throws Exception {
        String tagId = r.require("tagid", "缺少歌单id。");
        tagName(d, tagId);
        Json.Arr list = new Json.Arr();
        for (Song s : d.songs) {
            if (!s.tagId.equals(tagId)) continue;
            list.add(new Json.Obj().put("type", "music2").put("web", s.web).put("webname", MusicHandler.webName(s.web))
                    .put("albumName", s.albumName).put("albumId", s.albumId)
                    .put("authorName", s.authorName).put("authorId", s.authorId)
                    .put("songName", s.songName).put("songId", s.songId).put("lrcId", s.lrcId)
                    .put("progress", s.progress).put("favId", s.favId).put("tagId", s.tagId).put("time", s.time));
        }
        return Reply.ok("获取收藏成功。").put("list", list).toString();
    }

    /** 歌单名；"-1"、"0" 与该用户的歌单之外的 id 报错 */
    private static String tagName(Data d, String tagId) {
        if (tagId.equals(HISTORY)) return "播放历史";
        if (tagId.equals(FAVORITE)) return "我的收藏";
        return "歌单“" + userTag(d, tagId).tagName + "”";
    }

    private static Tag userTag(Data d, String tagId) {
        if (tagId.equals(HISTORY) || tagId.equals(FAVORITE)) throw new Failure(ERRNO_FIXED, "默认的列表不能删除或改名。");
        for (Tag t : d.tags) {
            if (t.tagId.equals(tagId)) return t;
        }
        throw new Failure(ERRNO_NOT_FOUND, "歌单不存在。");
    }

    /** 按 favId 找歌曲，tagId 不为空时还须在该歌单里 */
    private static Song song(Data d, String tagId, String favId) {
        for (Song s : d.songs) {
            if (s.favId.equals(favId) && (tagId.isEmpty() || s.tagId.equals(tagId))) return s;
        }
        throw new Failure(ERRNO_NOT_FOUND, "收藏不存在。");
    }

    /*********************** audio ***********************/

    private static String addAudio(Request r, Data d) {
        boolean love = r.has("love");
        String web = r.require("web", "收藏内容的站点为空。");
        String albumId = r.require("albumid", "收藏内容的专辑id为空。");
        Audio x = find(d, love, web, albumId);
        if (x == null) {
            x = new Audio();
            x.love = love;
            x.web = web;
            x.albumId = albumId;
        }
        d.audio.remove(x);
        x.albumName = r.require("albumname", "收藏内容的专辑名称为空。");
        x.pageId = r.param("pageId");
        x.fileName = r.require("filename", "收藏内容的文件名为空。");
        x.fileId = r.require("fileid", "收藏内容的文件id为空。");
        x.progress = r.param("progress");
        x.timestamp = now();
        d.audio.add(0, x);
        return Reply.ok(love ? "收藏成功。" : "已记录收听历史。").toString();
    }

    private static String delAudio(Request r, Data d) {
        boolean love = r.has("love");
        String web = r.require("web", "收藏内容的站点为空。");
        String albumId = r.require("albumid", "收藏内容的专辑id为空。");
        if (albumId.equals("all")) {
            for (Iterator<Audio> i = d.audio.iterator(); i.hasNext(); ) {
                if (i.next().love == love) i.remove();
            }
            return Reply.ok(love ? "已清空收藏。" : "已清空收听历史。").toString();
        }
        Audio x = find(d, love, web, albumId);
        if (x == null) throw new Failure(ERRNO_NOT_FOUND, "收藏不存在。");
        d.audio.remove(x);
        return Reply.ok("删除成功。").toString();
    }

    private static String myAudio(Request r, Data d, String username) {
        boolean love = r.has("love");
        Json.Arr list = new Json.Arr();
        for (Audio x : d.audio) {
            if (x.love != love) continue;
            list.add(new Json.Obj().put("type", "audio").put("web", x.web).put("albumName", x.albumName)
                    .put("albumId", x.albumId).put("pageId", x.pageId).put("fileName", x.fileName)
                    .put("fileId", x.fileId).put("progress", x.progress).put("love", love ? "1" : "0")
                    .put("mark", love ? "0" : "1").put("timestamp", x.timestamp).put("user", username));
        }
        return Reply.ok("获取收藏成功。").put("list", list).toString();
    }

    private static Audio find(Data d, boolean love, String web, String albumId) {
        for (Audio x : d.audio) {
            if (x.love == love && x.web.equals(web) && x.albumId.equals(albumId)) return x;
        }
        return null;
    }

    /*********************** 内部 ***********************/

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
