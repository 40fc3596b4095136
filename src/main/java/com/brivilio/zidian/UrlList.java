/*
 * Keeps an app-wide back-navigation history of page URLs, where position counts the stored
 * entries. onCreate seeds it with the start URL. setList pushes each visited URL, but overwrites
 * the top entry when the new file name matches the previous one under the rule for the current
 * type. getList reads the top entry, and delList pops it.
 */
package com.brivilio.zidian;

import android.app.Application;

import java.util.ArrayList;

public class UrlList extends Application {
	private ArrayList<String> list = new ArrayList<String>();
	private int position = 0; 
	private String type = "zidian";
	
	/**
	 * Returns the top entry, or an empty string when the history is empty.
	 */
	public String getList(){
		if(list.size() > 0 && list.size() >= position){
			return list.get(position-1);
		}
		else{
			return "";
		}
		
	}
	
	public boolean setList(String url){ 
		// 判断是否相连页面, 相连页面覆盖上一条缓存，否则直接追加
		boolean flag = true;
		String url_t = url;
		if(url_t.indexOf("?") > 0){
			url_t = url_t.substring(0, url_t.indexOf("?")); // 早先去除外部信息
		}
		// Index just after the last "/" of the URL with its query removed; the previous URL is
		// sliced at its own such index.
		int last = url_t.lastIndexOf("/") + 1; // 最后一个 / 的位置
		// Any exception here falls through to a plain append, for example substring running past a
		// file name shorter than the compared prefix.
		try{
			String prev = position > 0 ? list.get(position-1).split("\\?")[0] : "";
			int prevLast = prev.lastIndexOf("/") + 1;
			if(type.equals("zidian")){
				if(this.position > 0){					 
					// last is computed from the query-free URL but applied to url itself; the text
					// before "?" is identical, so the indices line up. E.g. ".../w-abc.html?x=1"
					// gives "w-a" and "w-", and after a previous ".../a-xyz.html" (temp2 "a-") the
					// top entry is replaced.
					String url1 = url.substring(last, last + 3); // 三个字符的具体名称
					String url3 = url.substring(last, last + 2); // 三个字符的前两个
					String temp = list.get(position-1);          // 上一个字符串 
					String temp1 = temp.substring(prevLast, prevLast+3); // 上一个字符串的三个字符
					String temp2 = temp.substring(prevLast, prevLast+2); // 上一个字符串的两个字符
					if(url1.equals(temp1) || (url3.equals("w-") && temp2.equals("w-")) || (url3.equals("w-") && temp2.equals("a-")) || (url3.equals("w-") && temp2.equals("s-"))
							|| url3.equals("s-") || url3.equals("a-")){
						// Replaces the top entry in place: position ends at the same value, so the
						// history length is unchanged and true is returned.
						this.position--;
						list.remove(this.position); // 删除缓存中的不同标记, 即覆盖处理
						list.add(this.position, url);
						this.position++;
						return flag;
					}
				}
			}
			else if(type.equals("zuowen")){ // 设置作文的战略
				if(this.position > 0){					 
					String url1 = url.substring(last, last + 1); // 一个字符的具体名称
					String temp = list.get(position-1);          // 上一个字符串 
					String temp1 = temp.substring(prevLast, prevLast+1); // 上一个字符串的一个字符
					// Counts as the same page when the first file-name characters match or both
					// are digits.
					if(url1.equals(temp1) || (Character.isDigit(url1.charAt(0)) && Character.isDigit(temp1.charAt(0)))){
						this.position--;
						list.remove(this.position); // 删除缓存中的不同标记, 即覆盖处理
						list.add(this.position, url);
						this.position++;
						return flag;
					}
				}
			}
			else if(type.equals("chengyu")){ // 成语的实际处理，主要是上下文
				if(this.position > 0){					 
					String url1 = url.substring(last, last + 1); // 一个字符的具体名称
					String url2 = url.substring(last, last + 2); // 两个字符的具体名称
					String temp = list.get(position-1);          // 上一个字符串 
					String temp1 = temp.substring(prevLast, prevLast+1); // 上一个字符串的一个字符
					if(url1.equals(temp1) || (Character.isDigit(url1.charAt(0)) && Character.isDigit(temp1.charAt(0))) || (url1.equals("a"))
							|| (url2.equals("si"))
							|| (Character.isDigit(url1.charAt(0)) && temp1.equals("a")) 
							|| (Character.isDigit(url1.charAt(0)) && temp1.equals("s"))){
						this.position--;
						list.remove(this.position); // 删除缓存中的不同标记, 即覆盖处理
						list.add(this.position, url);
						this.position++;
						return flag;
					}
				}
			}
		}
		catch(Exception e){
			list.add(this.position, url); // 追加操作
			this.position++;
			return false;
		}
		
		// position always equals the list size, so inserting at position appends; false signals a
		// new entry.
		list.add(this.position, url); // 追加操作
		this.position++;
		return false;
		
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return this.type;
	}
	
	public void removeAll(){
		this.position = 0;
		this.list.clear();
	}
	
	/**
	 * Pops the top entry; does nothing when the history is empty.
	 */
	public void delList() {
		if(this.position > 0){
			this.position--;
			list.remove(this.position);
		}
		
	}
	
	public String firstList(){
		return list.get(0);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		String url = getString(R.string.app_url);
		// position is 0 here, so the start URL is appended without comparison.
		setList(url);
	}
}
