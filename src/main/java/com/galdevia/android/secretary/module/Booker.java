/*
 * Splits text into pages of up to 2048 characters and lets a caller move between them. A string is
 * cut into fixed 2048-character slices. A file has its charset detected with UniversalDetector and
 * is read in chunks of at most 2048 characters, one chunk per page. Page numbers are 1-based in
 * the public methods and 0-based in currentPage, and navigation at either end returns null or -1
 * instead of moving.
 */
package com.galdevia.android.secretary.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.mozilla.universalchardet.UniversalDetector;

public class Booker {
	/** 分页的大小  */
	private static final int PAGE_MAX_LENGTH = 2048;
	/** 当前页码 */
	private int currentPage;
	/** 分页数据 */
	private String[] pager;
	/** 文件 */
	private File file;
	/** 内容 */
	private String content;
	
	/**
	 * 分页
	 * @param content 内容
	 * @throws IllegalArgumentException 内容不可以为null
	 */
	public Booker(String content) throws IllegalArgumentException{
		// page() needs content to be set first; a null or empty string throws.
		this.content = content;
		this.currentPage = 0;
		this.page();
	}	
	
	/**
	 * 分页
	 * @param file 内容
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException 
	 */
	public Booker(File file) throws FileNotFoundException, UnsupportedEncodingException{
		this.file = file;
		this.pagerFromFile();
		// currentPage is set only after paging succeeds; a missing file throws before this line is
		// reached.
		this.currentPage = 0;
	}

	/**
	 * 分页处理
	 * @throws IllegalArgumentException 内容不可以为null
	 */
	private void page() throws IllegalArgumentException {
		if ((this.content == null)||(content.equals(""))) {//内容不为空 
       	 	throw new IllegalArgumentException("content is null.");
        }
		
		int length = this.content.length();//内容字数
		// The page count is the length divided by 2048, rounded up: 5000 characters gives 2 with
		// remainder 904, so 3 pages.
		this.pager = new String[(length%PAGE_MAX_LENGTH==0)?(length/PAGE_MAX_LENGTH) : (length/PAGE_MAX_LENGTH+1)];//分页组
		
		int start, end, count;//开始，结束，页数
		// Each pass cuts [start, end), with end clipped to length; for 5000 characters the slices
		// are 0–2048, 2048–4096 and 4096–5000, and the count check stops after the third.
		for(start=0, end=PAGE_MAX_LENGTH, count=0; end<=length+PAGE_MAX_LENGTH; start=end, end+=PAGE_MAX_LENGTH ){
			this.pager[count++] = this.content.substring(start, (end>length)?length:end);
			if(count>=this.pager.length){
				break;
			}
		}
	}
	
	/**
	 * 分页处理文件
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException 
	 */
	private void pagerFromFile() throws FileNotFoundException, UnsupportedEncodingException{
		if (this.file == null || !this.file.exists()){//文件存在
			throw new FileNotFoundException("file not found");
	    }
		
		char[] buff = new char[PAGE_MAX_LENGTH];
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(
						new FileInputStream(this.file),
						getCharset(this.file)
						)
				);
		ArrayList<String> list = new ArrayList<String>();
		int read=0;
		try {
			// A single read may return fewer than 2048 characters, so a file's pages can be
			// shorter than the limit even before the end of the file.
			while ((read=reader.read(buff, 0, PAGE_MAX_LENGTH)) != -1) {
				String text = new String(buff, 0, read);
				list.add(text);
				buff = new char[PAGE_MAX_LENGTH];
			}
			this.pager = new String[list.size()];
			System.out.print(list.toArray(this.pager));
		} catch (IOException e) {
			// After a read error the pager is empty, and getPageCount returns 0.
			this.pager = new String[0];
			e.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取当前页码
	 * @return 当前页码
	 */
	public int getCurrentPage(){
		return this.currentPage+1;
	}
	
	/**
	 * 获取前一页
	 * @return 前一页页码，如果为起始页-1
	 */
	public int getPreviousPage(){
		// Because currentPage is 0-based, its value already equals the 1-based number of the
		// previous page: index 2 (page 3) returns 2.
		if (this.currentPage<=0)
			return -1;
		else
			return this.currentPage;
	}
	
	/**
	 * 获取后一页
	 * @return 后一页页码，如果为末尾页-1
	 */
	public int getNextPage(){
		// Returns the 1-based number of the next page, which is the index plus 2: index 0 gives
		// page 2. At the last index it returns -1.
		if (this.currentPage>=this.pager.length-1)
			return -1;
		else
			return this.currentPage+2;
	}
	
	/**
	 * 获取当前页内容
	 * @return 当前页内容
	 */
	public String currentPage(){
		return this.pager[this.currentPage];
	}
	
	/**
	 * 获取下一页内容
	 * @return 下一页内容，如果为末尾页null
	 */
	public String nextPage(){
		int page = this.getNextPage();
		
		if(page == -1) return null;
		// Turns the 1-based page number back into an index.
		this.currentPage = page-1;
		return this.pager[this.currentPage];
	}
	
	/**
	 * 获取前一页内容
	 * @return 前一页内容，如果为起始页null
	 */
	public String previousPage(){
		int page = this.getPreviousPage();
		
		if(page == -1) return null;
		this.currentPage = page-1;
		return this.pager[this.currentPage];
	}
	
	/**
	 * 跳页获取内容
	 * @param page 页码
	 * @return 跳页内容，如果没有null
	 */
	public String jumpPage(int page){
		int index = page-1;
		// An out-of-range page number, including 0, leaves the current page unchanged and returns
		// null.
		if(index < 0 || index >= this.pager.length) return null;
		this.currentPage = index;
		return this.pager[this.currentPage];
	}
	
	/**
	 * 获取分页数量
	 * @return 分页的数量
	 */
	public int getPageCount(){
		return this.pager.length;
	}
	
	/**
	 * 获取文件编码格式
	 * @param file 文件
	 * @return 文件编码格式
	 */
	private String getCharset(File file){
		byte[] buf = new byte[4096];  
		try {
	        FileInputStream fin = new FileInputStream(this.file);  
	          
	        UniversalDetector detector = new UniversalDetector(null);  

	        int nread;  
	        // Bytes are fed to the detector in 4096-byte blocks until it reports done or the file
	        // ends.
	        while ((nread = fin.read(buf)) > 0 && !detector.isDone()) {  
	            detector.handleData(buf, 0, nread);  
	        }  
	        detector.dataEnd();  
	        String charset = detector.getDetectedCharset();  
	        // If no charset is detected, or any exception occurs, the method falls back to UTF-8.
	        if (charset == null) {
	        	charset = "UTF-8";
	        }  
	        detector.reset();
	        fin.close();
	        return charset;
		} catch(Exception e)  {
			e.printStackTrace();
			return "UTF-8";
		}
	}
}
