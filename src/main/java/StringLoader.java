/*
 * Reads a resource of strings stored in the readUTF format into a table, then answers key lookups
 * with defaults. Each record is split at its first colon, and the value starts two characters
 * after it, so "title: Hi" maps "title" to "Hi". Reading stops at end of stream.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;


public class	StringLoader
{
	private	DataInputStream	Reader;
	private	Hashtable	pHashtable;

	public StringLoader (String FileName)
	{
		pHashtable = new Hashtable();
		try
		{
			Reader = new DataInputStream(getClass().getResourceAsStream(FileName));
			String TmpStr = "";
			try
			{
				while((TmpStr=Reader.readUTF())!=null)
				{
		 			int	m = TmpStr.indexOf(':');
		 			if(m>-1)
		 			{
				  		String	Str = TmpStr.substring(0, m);
				 			// Math.min guards short records: for "k:", m+2 is 3, which exceeds the
				 			// length of 2, so the value is "".
				 			pHashtable.put(Str, TmpStr.substring(Math.min(m+2, TmpStr.length()), TmpStr.length()));
		 			}
				}
			}
			catch(EOFException e){}
			
			Reader.close();
			Reader = null;
			System.gc();
		}
		catch(Exception e)
		{
			System.out.println("StringLoader: " + e);
			try { Reader.close(); } catch(Exception e2){}
		}
	}
  
	/**
	 * Returns defValue when the key is absent or its value does not parse as an int.
	 */
	public int getProperty(String key, int defValue)
	{
		String	Str = (String)(pHashtable.get(key));
		if (Str == null)
			return defValue;
		int n;
		try
		{
	  		n = Integer.parseInt(Str);
		}
		catch(Exception e)
		{
	   		n = defValue;
		}
		return (n);
	}

	public String getProperty(String key)
	{
		String	Value = (String)(pHashtable.get(key));
		// An unknown key comes back as itself, so a missing text shows its key.
		if(Value == null)
			Value = key;
		return (Value);
	}
}
