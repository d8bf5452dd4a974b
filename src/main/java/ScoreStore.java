import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Each store holds one value, in record 1, as bytes written with DataOutputStream.
 */
public class ScoreStore
{
	/**
	 * Replaces the entire contents of the specified record store with
	 * the given bytes
	 * @param b bytes to save
	 * @throws RecordStoreException
	 */
	public static void saveBytes( byte[] b, String storeName ) throws RecordStoreException
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			// setRecord throws InvalidRecordIDException while record 1 does not exist yet, so the
			// first save falls through to addRecord on the same open store. In a new store, the
			// first added record gets ID 1. The finally below closes the store on every path.
			rs.setRecord(1, b, 0, b.length);
		}
		catch(InvalidRecordIDException err)
		{
			try
			{
				rs.addRecord(b, 0, b.length);
			}
			catch(RecordStoreFullException e)
			{
				throw new RecordStoreException("RecordStore full trying to save " + storeName
					+ "\n\n" + e.toString());
			}
			catch(RecordStoreNotFoundException e)
			{
				throw new RecordStoreException("RecordStore not found trying to save " + storeName
					+ "\n\n" + e.toString());
			}
			catch(RecordStoreNotOpenException e)
			{
				throw new RecordStoreException("RecordStore not open trying to save " + storeName
					+ "\n\n" + e.toString());

			}

		}
		catch(RecordStoreFullException e)
		{
			throw new RecordStoreException("RecordStore full trying to update " + storeName
				+ "\n\n" + e.toString());
		}
		catch(RecordStoreNotFoundException e)
		{
			throw new RecordStoreException("RecordStore not found trying to update " + storeName
				+ "\n\n" + e.toString());
		}
		catch(RecordStoreNotOpenException e)
		{
			throw new RecordStoreException("RecordStore not open trying to update " + storeName
				+ "\n\n" + e.toString());

		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

	}


	/**
	 * Replaces the entire contents of the specified record store with
	 * the given value
	 * @param n Integer to save
	 * @throws RecordStoreException or IOException
	 */
	public static void saveInt( int n, String storeName ) throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			dout.writeInt(n);
			ScoreStore.saveBytes( bout.toByteArray(), storeName);
        }
        catch(RecordStoreException err)
        {
			throw err;
        }
        catch( IOException err2)
        {
			throw err2;
        }
	}


	/**
	 * Replaces the entire contents of the specified record store with
	 * the given value
	 * @param l Long integer to save
	 * @throws RecordStoreException or IOException
	 */
	public static void saveLong( long l, String storeName ) throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			dout.writeLong(l);
			ScoreStore.saveBytes( bout.toByteArray(), storeName);
        }
        catch(RecordStoreException err)
        {
			throw err;
        }
        catch( IOException err2)
        {
			throw err2;
        }
	}


	/**
	 * Replaces the entire contents of the specified record store with
	 * the given value
	 * @param s String to save
	 * @throws RecordStoreException or IOException
	 */
	public static void saveString( String s, String storeName ) throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			dout.writeUTF(s);
			ScoreStore.saveBytes( bout.toByteArray(), storeName);
        }
        catch(RecordStoreException err)
        {
			throw err;
        }
        catch( IOException err2)
        {
			throw err2;
        }
	}


	/**
	 * Replaces the entire contents of the specified record store with
	 * the given value
	 * @param b Boolean value to save
	 * @throws RecordStoreException or IOException
	 */
	public static void saveBoolean( boolean b, String storeName ) throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			dout.writeBoolean(b);
			ScoreStore.saveBytes( bout.toByteArray(), storeName);
        }
        catch(RecordStoreException err)
        {
			throw err;
        }
        catch( IOException err2)
        {
			throw err2;
        }
	}

	/**
	 * Loads stored bytes from the specified record store
	 * @return b Array of bytes found in the record store
	 * @throws RecordStoreException
	 */
	public static byte[] loadBytes( String storeName ) throws RecordStoreException
	{
		byte[] b = null;
		RecordStore rs = null;

		try
		{
    			// Opening with create set to true means reading a missing store creates an empty
    			// one, and the method returns null.
    			rs = RecordStore.openRecordStore(storeName, true);
    			if(rs.getNumRecords() > 0)
    			{
    				b = rs.getRecord(1);
    			}
    			rs.closeRecordStore();
		}
		catch(RecordStoreException err)
		{
			try
			{
				// rs is null when opening the store failed.
				if(rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch(RecordStoreException e)
			{
				throw e;
			}
			throw err;
		}

		return b;
	}


	/**
	 * Deletes the entire contents of the specified record store
	 * @throws RecordStoreException
	 */
	public static void deleteStore(String storeName) throws RecordStoreException
	{
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreException err)
		{
			throw err;
		}
	}


	/**
	 * Finds whether the given record store exists
	 * @return Whether or not the record store exists
	 */
	public static boolean storeExists(String storeName)
	{
		String[] names = RecordStore.listRecordStores();

		if( names == null) return false;

		for( int i = 0; i < names.length; i++)
		{
			if( names[i].equals(storeName) ) return true;
		}

		return false;
	}

	/**
	 * Reads in an integer from the given array of bytes
	 * @return n Integer found in record store
	 * @throws IOException
	 */
	public static int readInt( byte[] b ) throws IOException
	{
		if(b == null) return 0;
		// Fewer than 4 bytes cannot hold an int, so 0 is returned instead of an exception.
		if(b.length < 4) return 0;

		int n = 0;

		DataInputStream din =
			new DataInputStream( new ByteArrayInputStream(b) );
		try
		{
			n = din.readInt();
        }
        catch( IOException err )
        {
			throw err;
        }

		return n;
	}

	/**
	 * Reads in a long from the given array of bytes
	 * @return l Long integer found in record store
	 * @throws IOException
	 */
	public static long readLong( byte[] b ) throws IOException
	{
		if(b == null) return 0;

		long l = 0;

		DataInputStream din =
			new DataInputStream( new ByteArrayInputStream(b) );
		try
		{
			l = din.readLong();
        }
        catch( IOException err )
        {
			throw err;
        }

		return l;
	}

	/**
	 * Reads in a string from the given array of bytes
	 * @return n String found in record store
	 * @throws IOException
	 */
	public static String readString( byte[] b ) throws IOException
	{
		if(b == null) return "";

		String s = "";

		DataInputStream din =
			new DataInputStream( new ByteArrayInputStream(b) );
		try
		{
			s = din.readUTF();
        }
        catch( IOException err )
        {
			throw err;
        }

		return s;
	}

	/**
	 * Reads in a boolean value from the given array of bytes
	 * @return b boolean value found in record store
	 * @throws IOException
	 */
	public static boolean readBoolean( byte[] b ) throws IOException
	{
		if(b == null) return false;

		boolean n = false;

		DataInputStream din =
			new DataInputStream( new ByteArrayInputStream(b) );
		try
		{
			n = din.readBoolean();
        }
        catch( IOException err )
        {
			throw err;
        }

		return n;
	}

}
