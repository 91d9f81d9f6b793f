/*
 * Extracts zip streams into local folders. unZip writes each entry under a given root, refusing
 * any entry whose canonical path leaves that root. unZipImages instead buffers every entry in
 * memory and uses the "response.json" entry as a map from entry names to target paths under the
 * local web root, returning its lastSyncTime value. Both close the zip stream on success and on
 * failure, and rethrow any error.
 */
package com.fensalio.cordova;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ZipUtils {

    /**
     * Reads only up to the end of the current entry, where read returns -1, and leaves the zip
     * stream open so the caller can move to the next entry.
     */
    static void unZipFile(ZipInputStream zis, File outputFile) throws IOException {
        byte[] data = new byte[4096];
        FileOutputStream fos = new FileOutputStream(outputFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
        int count;
        try {
            while((count = zis.read(data, 0, 4096)) != -1) {
                bos.write(data, 0, count);
            }
            bos.flush();
        } finally {
            bos.close();
        }
    }

    private static byte[] getUnzipFile(ZipInputStream zis) throws Exception {
        byte[] data = new byte[4096];

        ByteArrayOutputStream fos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
        int count;
        while((count = zis.read(data, 0, 4096)) != -1) {
            bos.write(data, 0, count);
        }
        bos.flush();
        bos.close();
        return fos.toByteArray();
    }


    public static String unZipImages(ZipInputStream zis, Context context, File root) throws Exception {
        if( ! root.exists()) {
            root.mkdirs();
        }

        // Keyed by entry name, so a later entry with the same name replaces the earlier one.
        Hashtable<String, byte[]> hash = new Hashtable<>();

        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                byte[] data = getUnzipFile(zis);
                hash.put(ze.getName(), data);
            }
            zis.close();
        } catch( Exception ex) {
            if( zis != null) {
                try {
                    zis.close();
                } catch(Exception ex2) {}
            }
            throw ex;
        }
        byte[] data = hash.get("response.json");
        // Without a response.json entry, data is null and building the String throws before
        // anything is written.
        JSONObject json = new JSONObject( new String( data));

        String lastSyncTime = "";
        String webRootPath = Utils.getLocalWebRoot(context).getCanonicalPath();
        Iterator<String> keys = json.keys();
        // For {"lastSyncTime":"t","a.png":"img/a.png"}, entry a.png is saved as img/a.png under
        // the web root and "t" is returned; the key match ignores case.
        while( keys.hasNext()) {
            String key = keys.next();
            if( key.equalsIgnoreCase("lastSyncTime")) {
                lastSyncTime = json.getString(key);
                continue;
            }
            byte[] file = hash.get(key);
            if( file == null) {
                Log.d( "ZipUtils", "Image not found:" + key);
                Log.d( "ZipUtils", "Image not found:" + json.getString( key));
                continue;
            }
            String target = json.getString( key);
            String targetPath = new File(Utils.getLocalWebRoot(context), target).getCanonicalPath();
            // Targets are checked against the web root, not the root argument; a target such as
            // "../x" resolves outside it and throws, and files saved for earlier keys stay on
            // disk.
            if( ! targetPath.startsWith( webRootPath + File.separator)) {
                throw new SecurityException("ZIP Path error");
            }
            Utils.saveLocal(context, target, hash.get(key));
        }
        return lastSyncTime;
    }


    public static void unZip(ZipInputStream zis, File root) throws Exception {
        if( ! root.exists()) {
            root.mkdirs();
        }

        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();

                // prevent "../" exploit
                File nf = new File(root, fileName);
                String rootPath = root.getCanonicalPath();
                String entryPath = nf.getCanonicalPath();
                // The root itself is allowed, so an entry that resolves to the root folder passes;
                // the separator suffix stops a sibling such as "root2" from matching the "root"
                // prefix.
                if( ! entryPath.equals( rootPath) && ! entryPath.startsWith( rootPath + File.separator)){
                    throw new SecurityException("ZIP Path error");
                }

                File newFile = new File(root, fileName);
                if( ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    newFile.getParentFile().mkdirs();
                    unZipFile(zis, newFile);
                }
            }
            zis.close();
        } catch( Exception ex) {
            if( zis != null) {
                try {
                    zis.close();
                } catch(Exception ex2) {}
            }
            // Files already extracted before the failure are left in place.
            throw ex;
        }
    }
}
