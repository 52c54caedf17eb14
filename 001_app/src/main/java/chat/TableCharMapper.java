/*
 * Base64-decodes the given text, then maps each character through a fixed substitution table,
 * keeping characters not in the table unchanged; toString returns the mapped result.
 */
package chat;

import app.chat2.CryptoUtil;

public class TableCharMapper
{
	private String text = "";
	public TableCharMapper(String txt) 
	{
		// The parameter is reassigned, so the decoded text, not the argument as given, is what
		// gets mapped.
		txt = new CryptoUtil().base64Decode(txt);
		// characters found in aMapTo are replaced by the character at the same index in aMapChars
		String aMapChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUV WXYZ!@\ufffd$%^&*()_+=-[]}{?:;.,<>~`";
	    String aMapTo = "tFGHI@\ufffd$%^&*()JKLuv mnopqMNOPQRr!_+=-[]}{~`swxhijklSTUVWXYZ?:;.,<>ABCDyzabcdefgE";
		String aResult="";
		
		int i,ipos;
		for (i=0; i < txt.length();i++)
		{
			char n = txt.charAt(i);
			
		    ipos = aMapTo.indexOf(n);
		    if (ipos > -1 )
		    {
		    	aResult +=  txt.valueOf(aMapChars.charAt(ipos));
		    }
		    else
		    {
		    	aResult +=  txt.valueOf(n);
		    }
		 
		}
		this.text = aResult;
	}

	public String toString()
	{
		return this.text;
	}
}
