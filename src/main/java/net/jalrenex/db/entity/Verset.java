/*
 * Holds one verse-level record: book, chapter and verse numbers, a type tag, accumulated text,
 * titles, footnotes, word entries and parsed cross-references. addRefference and
 * addTitleRefference split a semicolon-separated string. Parts holding both "{" and ":" go through
 * addRedirectRefference, which turns them into small Verset objects carrying only coordinates,
 * book short name and range data. Other parts are kept verbatim in nonRedirectRefferences.
 */
package net.jalrenex.db.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.BookProperty;
import net.jalrenex.util.LogService;
import net.jalrenex.util.StringUtil;

public class Verset implements Comparable<Verset> 
{
	public static final String TTL = "TTL";
	public static final String SCR = "SCR";
	public static final String REF_VDC = "REF-VDC";
	public static final String XRF_TTL = "XRF-TTL";
	public static final String FTN_TTL = "FTN-TTL";
	public static final String FTN_SCR = "FTN-SCR";
	public static final String XRF_SCR = "XRF-SCR";
	
	public static final String STRONG = "STRONG";
	
	public Integer Id;
	public Integer bookId;
	public Integer chapter;
	public Integer verset;
	public String type = "";
	public String bibleVersion;
	public ArrayList<String> titles = new ArrayList<String>();
    public ArrayList<Word> words = new ArrayList<Word>();
	public Set<ArrayList<Verset>> titleRefferences = new LinkedHashSet<ArrayList<Verset>>();
	public String text = "";
	public String refVdc = null;
	public Set<ArrayList<Verset>> refferences = new LinkedHashSet<ArrayList<Verset>>();
	public Set<String> nonRedirectRefferences = new LinkedHashSet<String>();
	public ArrayList<String> titleFootNotes = new ArrayList<String>();
	public ArrayList<String> footNotes = new ArrayList<String>();
	public boolean hasNote;
	public String bookName;
	public String bookShortName;
	public String note;
	
	public Integer toVerset;
	
	public boolean continuousVerset;
	
	public boolean showRef = true;
	
	/**
	 * Compares only the type rank, so two records of the same type compare equal whatever their
	 * coordinates; e.g. a TTL record (rank 0) sorts before an SCR record (rank 3).
	 */
	@Override
	public int compareTo(Verset another)
	{
		int myType;
		myType = getTypeRank();
		int type2 = another.getTypeRank();
		return myType > type2 ? 1 : (myType < type2 ? -1 : 0);
	}
	
	/**
	 * Maps the type tag to a rank from 0 to 6. An unrecognised tag, including the default empty
	 * string, also gets 0 and ties with TTL. type must not be null, since equals is called on it.
	 */
	private int getTypeRank() {
		int myType = 0;
		if(type.equals(TTL)){
			myType = 0;
		} else if(type.equals(XRF_TTL)){
			myType = 1;
		} else if(type.equals(FTN_TTL)){
			myType = 2;
		} else if(type.equals(SCR)){
			myType = 3;
		} else if(type.equals(REF_VDC)){
			myType = 4;
		} else if(type.equals(XRF_SCR)){
			myType = 5;
		} else if(type.equals(FTN_SCR)){
			myType = 6;
		}
		return myType;
	}
	
	public void addText(String text) {
		// Every call appends a newline, so after any call the text ends with "\n".
		this.text += text + "\n";
	}
	
	public void addTitle(String title) {
		titles.add(title);
	}
	public void addWord(Word w) {
		words.add(w);
	}
	
	/**
	 * One list is shared by all semicolon parts, so for "{1:2:3}; {1:4}" both parsed entries land
	 * in the same list, while a part such as "see note" goes to nonRedirectRefferences.
	 */
	public void addTitleRefference(String refferenceString) {
		String[] refferences = refferenceString.split(";");
		ArrayList<Verset> refVersetList = new ArrayList<Verset>(refferences.length);
		
		for(int i=0; i < refferences.length; i++){
			String reff = refferences[i].trim();
			if(reff.contains("{") && reff.contains(":")){
				addRedirectRefference(reff, refVersetList);
			} else{
				addNonRedirectRefference(reff);
			}
		}
		if(!refVersetList.isEmpty()) {
			this.titleRefferences.add(refVersetList);
		}
	}
	
	public void addRefference(String refferenceString) {
		String[] refferences = refferenceString.split(";");
		ArrayList<Verset> refVersetList = new ArrayList<Verset>(refferences.length);
		for(int i=0; i < refferences.length; i++){
			String reff = refferences[i].trim();
			if(reff.contains("{") && reff.contains(":")){
				addRedirectRefference(reff, refVersetList);
			} else{
				addNonRedirectRefference(reff);
			}
		}
		if(!refVersetList.isEmpty()) {
			this.refferences.add(refVersetList);
		}
	}
	
	private void addNonRedirectRefference(String reff) {
		this.nonRedirectRefferences.add(reff);
	}

	/**
	 * A part with commas is split on ","; otherwise a "-" split marks a range. For "{1:2:3}-5" the
	 * first piece becomes a Verset with book 1, chapter 2, verse 3, and the bare "5" sets its
	 * toVerset to 5. For "{1:2:3},{1:4:1}" two entries are added.
	 */
	private void addRedirectRefference(String reff, ArrayList<Verset> refVersetList) {
		String[] multipleRefferences = reff.split(",");
		boolean isContinuousVerset = false;
		if(multipleRefferences.length == 1) {
			multipleRefferences = reff.split("-");
			if(multipleRefferences.length > 1) {
				isContinuousVerset = true;
			}
		}
		
		for (int j = 0; j < multipleRefferences.length; j++) {
			String multipleReff = multipleRefferences[j].trim();
			
			if(multipleReff.contains("{")) {
				Verset refVerset = new Verset();
				
				if(isContinuousVerset) {
					// Only a braced piece after an existing list entry is flagged, so in
					// "{1:2:3}-{1:2:9}" the second entry gets continuousVerset and the first does
					// not.
					if(refVersetList.size() > 0) {
						refVerset.continuousVerset = true;
					}
				}
				String[] coordinates = multipleReff.replace("{", "").replace("}", "").split(":");
				refVerset.bookId = StringUtil.parseInt(coordinates[0].trim());
				try {
					// The short name depends on this record's bibleVersion, so that field should
					// be set before references are added. A null property leaves bookShortName
					// null, while a thrown exception falls back to the book id as text.
					BookProperty bp = BookNameUtil.getBookNameMap().getBookProperty(refVerset.bookId);
					if(bp != null) {
						refVerset.bookShortName = bp.getActualBibleBookShortName(this.bibleVersion);
					}
				} catch (Exception e) {
					refVerset.bookShortName = refVerset.bookId + "";
				}
				// Two coordinates give a chapter only and three give chapter and verse. Any other
				// count leaves both null, e.g. the piece "{5}" in "{1:2:3},{5}", where the ":"
				// check passed on the whole part.
				switch (coordinates.length) {
				case 2:
					refVerset.chapter = StringUtil.parseInt(coordinates[1].trim());
					break;
				case 3:
					refVerset.chapter = StringUtil.parseInt(coordinates[1].trim());
					refVerset.verset = StringUtil.parseInt(coordinates[2].trim());
					break;
				default:
					break;
				}
				
				refVersetList.add(refVerset);
			}
			else {
				// A bare number closes the last entry in the list. If the list is still empty,
				// get(-1) throws, the exception is only logged and the piece is dropped.
				if(isContinuousVerset) {
					try {
						Verset oldVerset = refVersetList.get(refVersetList.size()-1);
						oldVerset.toVerset = StringUtil.parseInt(multipleReff.trim());
					} catch (Exception e) {
						LogService.err("Verset", e.getMessage(), e);
					}
				} else {
					try {
						Verset oldVerset = refVersetList.get(refVersetList.size()-1);
						oldVerset.toVerset = StringUtil.parseInt(multipleReff.trim());
					} catch (Exception e) {
						LogService.err("Verset", e.getMessage(), e);
					}
				}
			}
		}
	}

	public void addFootNote(String note){
		this.footNotes.add(note);
	}

	
	public boolean isHasNote() {
		return hasNote;
	}

	public void setHasNote(boolean hasNote) {
		this.hasNote = hasNote;
	}

	@Override
	public String toString() {
		return "Verset [Id=" + Id + ", bookId=" + bookId + ", chapter="
				+ chapter + ", verset=" + verset + ", type=" + type
				+ ", titles=" + titles + ", titleRefferences=" + titleRefferences
				+ ", text=" + text + ", refferences=" + refferences
				+ ", footNotes=" + footNotes + "]\n";
	}

	/**
	 * Static, so a Word holds no reference to its Verset and serializes on its own.
	 */
	public static class Word implements Serializable {
		public int word;
		public String greek1;
		public String hebrew1;
		public String greek2;
		public String hebrew2;
		public String greek;
		public int type;
		private final String strong;
		public String morphology_ro;
		public String morphology_en;
		
		/**
		 * Greek words keep only wordFirst, in greek1, with type 1; others keep only wordSecond, in
		 * hebrew2, with type 2.
		 */
		public Word (int word, String morphology_ro, String morphology_en, String wordFirst, String wordSecond, String strong, boolean isGreek) {
			this.word = word;
			this.morphology_ro = morphology_ro;
			this.morphology_en = morphology_en;
			if (isGreek) {
				type = 1;
				greek1 = wordFirst;
			} else {
				type = 2;
				hebrew2 = wordSecond;
			}
			
			this.strong = strong;
		}
		/**
		 * Type 0 stores the text in greek, not greek1, so getGreek returns null for words built
		 * here.
		 */
		public Word(int word, String morphology_ro, String morphology_en, String greek, String strong) {
			type = 0;
			this.word = word;
			this.morphology_ro = morphology_ro;
			this.morphology_en = morphology_en;
			this.greek = greek;
			this.strong = strong;
		}
		public String getGreekDeprecated(boolean getModern) {
			return (getModern) ? greek1 : greek2;
		}
		public String getGreek() {
			return greek1;
		}
		public String getHebrewDeprecated(boolean getModern) {
			return (getModern) ? hebrew1 : hebrew2;
		}
		public String getHebrew() {
			return hebrew2;
		}
		/**
		 * Turns "|" and the broken bar into spaces and trims both ends, e.g. " G25|G26 " becomes
		 * "G25 G26".
		 */
		public String getStrong() {
			if (strong == null)	return null;
			return strong.trim().replace('|', ' ').replace('\u00a6', ' ').trim();
		}
	}
}
