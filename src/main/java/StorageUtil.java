/*
 * Static helpers for the rest of the program: loading image and text resources, reading and
 * writing one record per record store, fixed-width string fields, splitting and counting on marker
 * strings, and inserting into or removing from arrays that hold a count of used slots.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StorageUtil
{
    /**
     * Returns null when the image cannot be created, after printing a message.
     */
    public static final Image loadImage(String fileName)
    {
         Image image=null;
         try
         {
            image=Image.createImage(fileName);
         }
         catch (Exception e)
         {}

         if (image==null)
            System.out.println("Load image '"+fileName+"': ERROR!!!");

        return image;
     }

    /**
     * Maps a signed byte to 0 to 255; for example, -2 becomes 254.
     */
    private static int toUnsigned(byte i)
    {
        if (i>=0) return i;
        else return 256+i;
    }

    /**
     * Returns null when the resource is missing, unreadable or empty. If the first byte is 0xFE,
     * the text is read as big-endian UTF-16; otherwise it uses the default encoding.
     */
    public static final String readResource(String fileName)
    {
         InputStream is=null;
         byte[] rawData=null;
         
         try
         {
            is="".getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            int i;
            boolean unicode=false;

            while ( (i=is.read())!=-1)
               // Ignore "\r" (in Unicode, its char is dropped below)
               if (i!=13 || unicode)
               {
                  if (bos.size()==0) unicode=(i==0xFE);
                  bos.write(i);
               }

            rawData=bos.toByteArray();
            bos.close();
            is.close();

         }
         catch (Exception e)
         {
            return null;
         }

        
        if (rawData!=null)
        {
            // -2 is 0xFE. The buffer holds one char per byte pair, less one for the two marker
            // bytes.
            if (rawData.length==0) return null;
            else if (rawData[0]==-2)
            {
                // Unicode
                char[] buffer=new char[rawData.length/2-1];
                int i;
                int j=0;
                for (i=2;i+1<rawData.length;i+=2)
                {
                    // Joins each byte pair, high byte first; for example, 0x00 0x41 gives 'A'.
                    char c= (char) (toUnsigned(rawData[i])<<8 | toUnsigned(rawData[i+1]));
                    if (c!='\r') buffer[j++]=c;
                }
                return new String(buffer,0,j);
            }
            else
                return new String(rawData);
        }
        else
            return null;
    }    

    public static final byte[] readRecord(String recordName)
    {
        byte[] data=null;
        RecordStore recordStore=null;

        try
        {            
            // Opening with false does not create the store, so a missing one throws and returns
            // null; only record ID 1 is read.
            recordStore = RecordStore.openRecordStore(recordName, false);
            data = recordStore.getRecord(1);
            
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                if (recordStore!=null) recordStore.closeRecordStore();
                data=null;
            }
            catch (Exception e0) {};
            
        }
        return data;
    }

    public static final void writeRecord(byte[] data, String recordName)
    {
        RecordStore recordStore=null;

        
        try
        {            
            // Ghi len the nho
            recordStore = RecordStore.openRecordStore(recordName, true);
            // A store that has no records gets the data added as its first record; otherwise
            // record 1 is overwritten. Errors are only printed.
            if (recordStore.getNumRecords()==0)
                recordStore.addRecord(data,0,data.length);
            else
                recordStore.setRecord(1,data,0,data.length);                      
            recordStore.closeRecordStore();
        } catch (Exception e0)         {            e0.printStackTrace();       }
    }
    
    /**
     * Copies at most len bytes of the string's default-encoding bytes and pads the rest with
     * spaces; for example, "An" with len 5 gives "An" and three spaces. Longer strings are cut.
     */
    public static final void writePadded(String s, int len, int ptr, byte[] data)
    {
        byte[] b=s.getBytes();
        int i;
        for (i=0;i<len && i<b.length;i++) 
            data[ptr+i]=b[i];
        for (i=b.length;i<len;i++)
            data[ptr+i]=' ';
    }

    public static final String readPadded(int ptr,int len, byte[] buffer)
    {        
        // trim() removes the padding spaces that writePadded added.
        return (new String(buffer,ptr,len)).trim();
    }

    /**
     * Returns the pieces between token occurrences. A token at index 0 adds no empty leading
     * piece, but adjacent tokens do leave empty pieces. Example: "[x]a[x]b" gives ["a","b"]; the
     * count starts at 1 and adds one for each occurrence not at 0.
     */
    public static final String[] split(String input,String token)
    {
       String[] output=null;
       int p=0;
       int i=0;
       int n=0;

       int tokenLen=token.length();

       for (n=1,i=0;( i=input.indexOf(token,i))!=-1; i+=tokenLen)
       {
           if (i!=0) n++;
           
       }

       output=new String[n];
       int j=0;
       int start=0;
       for (j=0;( p=input.indexOf(token,start))!=-1; start=p+tokenLen)
       {
           if (p!=0)
           {
               output[j++]=input.substring(start,p);
           }

       }
       output[j]=input.substring(start);      

       return output;
    }
    
    /**
     * Counts occurrences, leaving out one at index 0; for example, "[emo]a[emo]b" gives 1.
     */
    public static int countOccurrences(String input,String token)
    {
       int i=0;
       int n=0;

       int tokenLen=token.length();

       for (n=0,i=0;( i=input.indexOf(token,i))!=-1; i+=tokenLen)
       {
           if (i!=0) n++;

       }
       return n;
    }

    //Danh sach

    public static boolean insertAt(Object value, Object[] array, int index,int count)
    {
        // Needs index within 0 to count and a free slot; it shifts the tail right by one and
        // stores the value. Otherwise it changes nothing and returns false.
        if (index<=count && count<array.length)
        {
            System.arraycopy(array,index,array,index+1,count-index);
            array[index]=value;
            return true;
        }
        else
            return false;
    }

    public static void removeAt(Object array,int index,int count)
    {
        // Shifts the elements after index left by one; the slot at count-1 keeps its old value,
        // and the caller lowers the count.
        System.arraycopy(array,index+1,array,index,count-index-1);        
    }
}
