// 桩服务器的一部分：代替应用的按摩统计服务器 http://service.example/（c=Anmo）。
package com.galdevia.stub;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * c=Anmo：module/Anmo 的 showCounter、projectList、addProject、editProject、deleteProject、addRecord、
 * records、days（都是 GET）。每个用户的项目和服务记录保存在内存里（按 uid），与服务器同生命周期；
 * 请求都先用 UserHandler.check 校验登录。
 * <ul>
 * <li>showCounter：filter 为 today、yesterday、thisweek、lastweek（周一开始）、thismonth、lastmonth、thisyear、
 * lastyear、all，为空时用 startdate、enddate（yyyy.MM.dd，含两端）；应答 counter:{title,income,servicenumber,servicetime}
 * 是该时间段内全部记录之和，list 是每个项目及其在该时间段内的统计；收入为项目价格之和，服务时长为项目时长（分钟）之和；</li>
 * <li>projectList：list:[{id,name,price,usetime,createtime}]；</li>
 * <li>addProject：name、price、usetime（价格、时长须是数字）；editProject：再加 id；deleteProject：id，连同其记录；</li>
 * <li>addRecord：projectid、createtime（yyyy-MM-dd HH:mm:ss）；records：projectid，list:[{id,createtime}]，新的在前；</li>
 * <li>days：按天统计全部记录，list:[{day,income,servicenumber,servicetime}]，新的在前。</li>
 * </ul>
 */
public class AnmoHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "Anmo";

    /** 缺少参数或参数不对 */
    public static final int ERRNO_PARAM = 2;
    /** 项目不存在 */
    public static final int ERRNO_NO_PROJECT = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    private static class Project {
        String id;
        String name;
        String price;
        String usetime;
        String createtime;
    }

    private static class Record {
        String id;
        Project project;
        LocalDateTime time;
    }

    /** 一个用户的数据 */
    private static class Book {
        final List<Project> projects = new ArrayList<Project>();
        final List<Record> records = new ArrayList<Record>();
    }

    private static final Map<String, Book> books = new HashMap<String, Book>();
    private static int nextId = 1;

    @Override
    public String handle(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        String method = r.param("method");
        synchronized (books) {
            Book book = books.get(a.uid);
            if (book == null) {
                book = new Book();
                books.put(a.uid, book);
            }
            switch (method) {
                case "showCounter": return showCounter(r, book);
                case "projectList": return projectList(book);
                case "addProject": return saveProject(r, book, new Project());
                case "editProject": return saveProject(r, book, find(book, r.require("id", "项目id不能为空。")));
                case "deleteProject": return deleteProject(r, book);
                case "addRecord": return addRecord(r, book);
                case "records": return records(r, book);
                case "days": return days(book);
                default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
            }
        }
    }

    private String showCounter(Request r, Book book) {
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        String filter = r.param("filter");
        String title;
        LocalDate from;
        LocalDate to;
        switch (filter) {
            case "today": title = "今天"; from = today; to = today; break;
            case "yesterday": title = "昨天"; from = today.minusDays(1); to = from; break;
            case "thisweek": title = "本周"; from = monday; to = monday.plusDays(6); break;
            case "lastweek": title = "上周"; from = monday.minusWeeks(1); to = monday.minusDays(1); break;
            case "thismonth": title = "本月"; from = today.withDayOfMonth(1); to = from.plusMonths(1).minusDays(1); break;
            case "lastmonth": title = "上月"; from = today.withDayOfMonth(1).minusMonths(1); to = from.plusMonths(1).minusDays(1); break;
            case "thisyear": title = "今年"; from = today.withDayOfYear(1); to = from.plusYears(1).minusDays(1); break;
            case "lastyear": title = "去年"; from = today.withDayOfYear(1).minusYears(1); to = from.plusYears(1).minusDays(1); break;
            case "all": title = "全部"; from = LocalDate.MIN; to = LocalDate.MAX.minusDays(1); break;
            case "":
                String start = r.require("startdate", "开始日期不能为空。");
                String end = r.require("enddate", "结束日期不能为空。");
                try {
                    from = LocalDate.parse(start, DAY);
                    to = LocalDate.parse(end, DAY);
                } catch (DateTimeParseException e) {
                    throw new Failure(ERRNO_PARAM, "日期格式不对，正确的格式是xxxx.xx.xx。");
                }
                title = start + "至" + end;
                break;
            default: throw new Failure(ERRNO_PARAM, "未知的时间段：" + filter);
        }
        List<Record> inRange = new ArrayList<Record>();
        for (Record rec : book.records) {
            LocalDate d = rec.time.toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to)) inRange.add(rec);
        }
        Json.Arr list = new Json.Arr();
        for (Project p : book.projects) {
            List<Record> own = new ArrayList<Record>();
            for (Record rec : inRange) {
                if (rec.project == p) own.add(rec);
            }
            list.add(count(fields(new Json.Obj(), p), own));
        }
        return Reply.ok("统计成功。").put("counter", count(new Json.Obj().put("title", title), inRange))
                .put("list", list).toString();
    }

    private String projectList(Book book) {
        Json.Arr list = new Json.Arr();
        for (Project p : book.projects) list.add(fields(new Json.Obj(), p));
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String saveProject(Request r, Book book, Project p) {
        String name = r.require("name", "项目名称不能为空。");
        String price = number(r, "price", "价格");
        String usetime = number(r, "usetime", "时长");
        p.name = name;
        p.price = price;
        p.usetime = usetime;
        if (p.id != null) return Reply.ok("修改成功。").toString();
        p.id = String.valueOf(nextId++);
        p.createtime = LocalDateTime.now().format(TIME);
        book.projects.add(p);
        return Reply.ok("添加成功。").put("id", p.id).toString();
    }

    private String deleteProject(Request r, Book book) {
        Project p = find(book, r.require("id", "项目id不能为空。"));
        book.projects.remove(p);
        book.records.removeIf(rec -> rec.project == p);
        return Reply.ok("删除成功。").toString();
    }

    private String addRecord(Request r, Book book) {
        Record rec = new Record();
        rec.project = find(book, r.require("projectid", "项目id不能为空。"));
        try {
            rec.time = LocalDateTime.parse(r.require("createtime", "服务时间不能为空。"), TIME);
        } catch (DateTimeParseException e) {
            throw new Failure(ERRNO_PARAM, "服务时间格式不对。");
        }
        rec.id = String.valueOf(nextId++);
        book.records.add(rec);
        return Reply.ok("添加记录成功。").put("id", rec.id).toString();
    }

    private String records(Request r, Book book) {
        Project p = find(book, r.require("projectid", "项目id不能为空。"));
        List<Record> own = new ArrayList<Record>();
        for (Record rec : book.records) {
            if (rec.project == p) own.add(rec);
        }
        own.sort(Comparator.comparing((Record rec) -> rec.time).reversed());
        Json.Arr list = new Json.Arr();
        for (Record rec : own) list.add(new Json.Obj().put("id", rec.id).put("createtime", rec.time.format(TIME)));
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String days(Book book) {
        TreeMap<LocalDate, List<Record>> byDay = new TreeMap<LocalDate, List<Record>>(Comparator.reverseOrder());
        for (Record rec : book.records) {
            byDay.computeIfAbsent(rec.time.toLocalDate(), d -> new ArrayList<Record>()).add(rec);
        }
        Json.Arr list = new Json.Arr();
        for (Map.Entry<LocalDate, List<Record>> e : byDay.entrySet()) {
            list.add(count(new Json.Obj().put("day", e.getKey().toString()), e.getValue()));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    /*********************** 内部 ***********************/

    /** 记录的收入、次数、时长之和 */
    private static Json.Obj count(Json.Obj o, List<Record> records) {
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal time = BigDecimal.ZERO;
        for (Record rec : records) {
            income = income.add(new BigDecimal(rec.project.price));
            time = time.add(new BigDecimal(rec.project.usetime));
        }
        return o.put("income", plain(income))
                .put("servicenumber", String.valueOf(records.size()))
                .put("servicetime", plain(time));
    }

    private static Json.Obj fields(Json.Obj o, Project p) {
        return o.put("id", p.id)
                .put("name", p.name)
                .put("price", p.price)
                .put("usetime", p.usetime)
                .put("createtime", p.createtime);
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static Project find(Book book, String id) {
        for (Project p : book.projects) {
            if (p.id.equals(id)) return p;
        }
        throw new Failure(ERRNO_NO_PROJECT, "项目不存在。");
    }

    private static String number(Request r, String name, String label) {
        String value = r.require(name, label + "不能为空。").trim();
        try {
            new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new Failure(ERRNO_PARAM, label + "必须是数字。");
        }
        return value;
    }
}
