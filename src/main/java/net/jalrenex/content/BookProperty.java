/*
 * Holds a book number, a color and one short book name per bible version, as fields the getter
 * selects by name through reflection.
 */
package net.jalrenex.content;

import java.lang.reflect.Field;

public class BookProperty
{

	public Integer BOOK_NR;

	public String COLOR;
	public String VBA;	
	public String VDC;	
	public String VBM;	
	public String VBG;	
	public String VUL;	
	public String KJV;	
	public String NTP;	
	public String NTLR;
	public String DBV;
	public String VBRC;
	public String ASV;

	public BookProperty() { }

	public String getColor() { 	return COLOR; }	

	// Looks up the short book name field matching the bible version; falls back to VDC
	public String getActualBibleBookShortName(final String bibleVersion)
	{
		String aux = "";
		try 
		{			
			aux = bibleVersion.replaceAll("ebiblia_BIBLE_", "");
			
			if(aux.equalsIgnoreCase("BOS") || aux.equalsIgnoreCase("BRC")) aux = "VBA";
			
			// getField is case-sensitive and needs a public field; for example "ebiblia_BIBLE_KJV"
			// becomes "KJV" and reads KJV.
			Field abrv = getClass().getField(aux);  
			aux = (String)abrv.get(this);
        } 
		catch (Exception ex) 
        {
			// Any failure, such as a version with no matching field or a null argument, yields the
			// VDC name.
			aux = VDC;
        }		
		
		return aux;
	}
	
	@Override
	public String toString()
	{
		return "BookProperty [BOOK_NR=" + BOOK_NR + ", COLOR=" + COLOR + ", VBA=" + VBA + ", VDC=" + VDC + ", VBM=" + VBM + ", VBG=" + VBG
				+ ", VUL=" + VUL + ", KJV=" + KJV + ", NTP=" + NTP + ", NTLR=" + NTLR + "]";
	}

}
