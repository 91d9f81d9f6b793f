/*
 * File helpers for the app's local web content and for plain string handling. Local page files
 * live in a "www" folder under the app cache directory; getLocal, hasLocal, saveLocal and
 * readLocal all resolve names against that root, so StandAlone can load a saved page and ZipUtils
 * can write extracted files there. saveAs and readFileBytes are the raw byte-level write and read
 * beneath them. The rest zips files, splits strings on a character or a separator, and trims phone
 * numbers to their last ten digits.
 */
package com.fensalio.cordova;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {
    static final String HTML_ROOT = "www";


    public static File getCacheFolder(Context context) {
        // Kept under the files directory, unlike the web root, which sits under the cache
        // directory.
        File cache = new File( context.getFilesDir(), "resp");
        if( !cache.exists()) {
            cache.mkdir();
        }
        return cache;
    }

    public static File getLocalBase(Context context) {
        return context.getCacheDir();
    }

    public static File getLocalWebRoot(Context context) {
        File base = getLocalBase( context);
        return new File( base, HTML_ROOT);
    }

    public static File getLocal(Context context, String file) {
        // Returns null rather than a File when the name is absent, which StandAlone uses to fall
        // back to the bundled asset.
        File file2 = new File( getLocalWebRoot(context), file);
        if( file2.exists()) {
            return file2;
        }
        return null;
    }

    /** A content URI that another app may read, for a file in the files folder (the manifest's FileProvider). */
    public static Uri getSharedUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean hasLocal(Context context, String file) {
        File file2 = new File( getLocalWebRoot(context), file);
        return file2.exists();
    }

    /**
     * Encodes with the platform default charset.
     */
    public static void saveLocal( Context context, String file, String content)
            throws IOException {
        File file2 = new File( getLocalWebRoot(context), file);
        if( file2.exists()) {
            // Deleting first and creating the parent folders lets a name with subfolders, such as
            // "img/a.png", be written even when those folders do not exist yet.
            file2.delete();
        }
        file2.getParentFile().mkdirs();
        file2.createNewFile();
        saveAs( file2, content.getBytes());
    }

    public static void saveLocal( Context context, String file, byte[] content)
            throws IOException {
        File file2 = new File( getLocalWebRoot(context), file);
        if( file2.exists()) {
            file2.delete();
        }
        file2.getParentFile().mkdirs();
        file2.createNewFile();
        saveAs(file2, content);
    }

    public static String readLocal( Context context, String file)
            throws IOException {
        File file2 = new File( getLocalWebRoot(context), file);
        // Decoded with the platform default charset, matching how the String overload of saveLocal
        // encodes.
        byte[] data = readFileBytes( file2);
        return new String(data);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = new FileInputStream( file);
        int r;
        try {
            // Stops at a read of zero or less, which FileInputStream returns as -1 at end of file.
            while( (r = fis.read( buffer)) > 0) {
                baos.write(buffer,0,r);
            }
        } finally {
            fis.close();
        }
        return baos.toByteArray();
    }

    static void saveAs(File file, byte[] content)
            throws IOException {
        // The false flag truncates any existing content rather than appending to it.
        FileOutputStream fos = new FileOutputStream(file, false);
        fos.write(content);
        fos.flush();
        fos.close();
    }

    /**
     * Copies until the stream reports end of data and returns the number of bytes written; the
     * input stream is left open for the caller to close.
     */
    public static int saveAs(File file, InputStream input)
            throws IOException {
        byte[] buffer = new byte[1024];
        FileOutputStream fos = new FileOutputStream(file, false);
        int length2, length = 0;

        while( (length2 = input.read(buffer)) > 0) {
            fos.write(buffer, 0, length2);
            length += length2;
        }
        fos.flush();
        fos.close();
        return length;
    }

    /**
     * Any failure, including a missing source file, is caught and turns into a null result instead
     * of an exception.
     */
    public static File zipFiles( File zipFile, File[] fileList) {
        try  {
            BufferedInputStream bufferedInputStream = null;
            byte data[] = new byte[4096];

            if( zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(fileOutputStream));

            try {
                for (int i = 0; i < fileList.length; i++) {
                    FileInputStream fis = new FileInputStream(fileList[i]);
                    bufferedInputStream = new BufferedInputStream(fis, data.length);
                    try {
                        // Entries use the bare file name, so two sources with the same name in
                        // different folders collide; the duplicate entry throws, and the method
                        // then returns null.
                        ZipEntry entry = new ZipEntry(fileList[i].getName());
                        zipOutputStream.putNextEntry(entry);
                        int count;
                        while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                            zipOutputStream.write(data, 0, count);
                        }
                    } finally {
                        bufferedInputStream.close();
                    }
                }
            } finally {
                zipOutputStream.close();
            }
            return zipFile;
        } catch( Exception ex) {
            return null;
        }
    }

    public static String[] split(String source, char splitChar) {
        return split( source, splitChar, false);
    }

    /**
     * Tokens are trimmed and, if requested, URL-decoded. A trailing empty token is dropped but a
     * leading one is kept: "a, b," gives ["a", "b"] and ",a" gives ["", "a"]. With no separator
     * present the untouched source, not trimmed or decoded, is the only element.
     */
    public static String[] split(String source, char splitChar, boolean needDecode) {
        char[] chars = source.toCharArray();
        int startPosition = 0;
        ArrayList<String> matchList = null;

        for( int i=0; i < chars.length; i++) {
            if( chars[i] == splitChar) {
                if( matchList == null) {
                    matchList = new ArrayList<>();
                }
                String token1 = new String( chars, startPosition, i-startPosition).trim();
                if( needDecode) {
                    token1 = URLDecoder.decode(token1);
                }
                matchList.add(token1);
                startPosition = i + 1;
            }
        }
        if( matchList == null) {
            // Not found
            return new String[] { source};
        }
        // Text after the last separator; added only if it is not empty once trimmed.
        String token1 = new String( chars, startPosition, chars.length - startPosition).trim();
        if( token1.length() > 0) {
            token1 = needDecode ? URLDecoder.decode(token1) : token1;
            matchList.add(token1);
        }
        String[] result = null;
        if( matchList.size() > 0) {
            result = new String[matchList.size()];
            matchList.toArray(result);
        }
        return result;
    }

    /**
     * Unlike the char version, tokens are not trimmed and empty ones are kept: splitting "a--b--"
     * on "--" adds "a", then "b", then the empty remainder, giving three elements.
     */
    public static String[] split(String original, String separator) {
        Vector nodes = new Vector();
        // Parse nodes into vector
        int index = original.indexOf(separator);
        while(index >= 0) {
            nodes.addElement( original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement( original);

        // Create splitted string array
        String[] result = new String[ nodes.size()];
        if( nodes.size() > 0) {
            for(int loop = 0; loop < nodes.size(); loop++)
            {
                result[loop] = (String)nodes.elementAt( loop);
            }
        }
        return result;
    }

    /**
     * Keeps only the digits, then at most the last ten: "+1 (555) 123-4567" yields "15551234567",
     * trimmed to "5551234567". Fewer than ten digits come back whole.
     */
    public static String getPhoneNumber(String number) {
        StringBuilder phoneNumber = new StringBuilder();
        for( int i = 0; i < number.length(); i++) {
            if( Character.isDigit( number.charAt( i))) {
                phoneNumber.append( number.charAt( i));
            }
        }
        String phonenumber2 = phoneNumber.toString();
        if( phonenumber2.length() >= 10) {
            phonenumber2 = phonenumber2.substring( phonenumber2.length() - 10);
        }
        return phonenumber2;
    }

}
