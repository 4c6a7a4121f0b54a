/*
 * Holds one day's or one week's reading plan as book and chapter ranges, and the constructor used
 * decides which fields are filled. It can hold a single range with month, week and day. It can
 * hold three ranges in bookId/chapter1/chapter2, bookId1/chapter11/chapter12 and
 * bookId2/chapter21/chapter22, or one range with verse bounds. The devotionalRead field can link a
 * second reading, and any field a constructor skips stays 0 or null.
 */
package net.jalrenex.db.entity;

public class DevotionalRead {

	public int id;
	public int type;
	public String name;
	public int month;
	public int day;
	public int week;
	public int bookId;
	
	public int chapter1;
	public int chapter2;
	
	public int bookId1;
	public int chapter11;
	public int chapter12;
	
	public int bookId2;
	public int chapter21;
	public int chapter22;
	
	public int verset1;
	public int verset2;
	
	/**
	 * Optional second reading chained to this one; toString prints it through its own toString.
	 */
	public DevotionalRead devotionalRead;
		
	
	/**
	 * Argument order is id, month, week, day, unlike the other two constructors, which put day
	 * third and take no week.
	 */
	public DevotionalRead(int id, int month, int week, int day, int bookId, int chapter1, int chapter2) {
		super();
		this.id = id;
		this.month = month;
		this.week = week;
		this.day = day;
		this.bookId = bookId;
		this.chapter1 = chapter1;
		this.chapter2 = chapter2;
	}
	
	// constructor for readings from three places
	public DevotionalRead(int id, int month, int day, int bookId, int chapter1, int chapter2
			,int bookId1, int chapter11, int chapter12, int bookId2, int chapter21, int chapter22) {
		super();
		this.id = id;
		this.month = month;
		this.day = day;
		this.bookId = bookId;
		this.chapter1 = chapter1;
		this.chapter2 = chapter2;
		this.bookId1 = bookId1 ;
		this.chapter11 = chapter11;
		this.chapter12 = chapter12;
		this.bookId2 = bookId2;
		this.chapter21 = chapter21;
		this.chapter22 = chapter22;
	}


	// constructor for the version with verset
	public DevotionalRead(int id, int month, int day, int bookId, int chapter1, int chapter2, int verset1, int verset2) {
		super();
		this.id = id;
		this.month = month;
		this.day = day;
		this.bookId = bookId;
		this.chapter1 = chapter1;
		this.chapter2 = chapter2;
		this.verset1 = verset1;
		this.verset2 = verset2;
	}
	
	/**
	 * Shorter form for verse-based readings that omits week, the extra ranges and the linked
	 * reading.
	 */
	public String vtntToString(){
		return "DevotionalRead [id=" + id + ", month=" + month + ", day="  + day + ", bookId=" + bookId 
				+ ", chapter1=" + chapter1 + ", chapter2=" + chapter2 
				+ ", verset1=" + verset1 + ",verset2=" + verset2 + "]";
	}
	

	
	@Override
	public String toString() {
		return "DevotionalRead [id=" + id + ", type=" + type + ", name=" + name + ", month=" + month 
				+ ", day=" + day + ", week=" + week + ", bookId=" + bookId 
				+ ", chapter1=" + chapter1 + ", chapter2=" + chapter2 + ", bookId1=" + bookId1
				+ ", chapter11=" + chapter11 + ", chapter12=" + chapter12 + ", bookId2=" + bookId2
				+ ", chapter21=" + chapter21 + ", chapter22=" + chapter22 + ", verset1=" + verset1
				+ ", verset2=" + verset2 + ", devotionalRead=" + devotionalRead + "]";
	}

	
	
		
	
}
