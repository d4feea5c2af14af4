/*
 * Copies the first non-directory zip entry whose name matches entryPath exactly into targetDir,
 * under that entry's last path component. Entries are scanned in order, and the scan stops at the
 * first match. If nothing matches, nothing is written and no error is raised.
 */
package com.cyrolin.dsp.dspnative;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil
{
    public static void extractEntry(String zipFilePath, String entryPath, String targetDir) throws IOException
    {
        ZipEntry entry;
        String entryName;

        ZipInputStream zis = new ZipInputStream( new FileInputStream( zipFilePath ) );

        try
        {
            entry = zis.getNextEntry();

            while( entry != null )
            {
                String filePath;
                if( !entry.isDirectory() && entryPath.equals(entry.getName()) )
                {
                    entryName = entry.getName();

                    // Strips the directories from the entry name; for example, "lib/abi/libx.so"
                    // becomes "libx.so" where the separator is "/".
                    int n = entryName.lastIndexOf(File.separator);
                    if( n > -1 )
                    {
                        entryName = entryName.substring(n + 1, entryName.length());
                    }

                    filePath = targetDir + File.separator + entryName;
                    // The copy reads the zip stream until the current entry ends, because read
                    // returns -1 at the end of each entry.
                    copyStream(zis,filePath);
                    break;
                }
                else
                {
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                }
            }

        }
        finally
        {
            // Closes the archive even if the scan or the copy throws.
            zis.close();
        }
    }

    private static void copyStream(ZipInputStream zipStream, String targetPath) throws IOException
    {
        // An existing file at targetPath is truncated and overwritten.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( targetPath ));
        byte[] bytesIn = new byte[ 4096 ];
        int read = 0;

        try
        {
            while( ( read = zipStream.read( bytesIn ) ) != -1 )
            {
                bos.write( bytesIn, 0, read );
            }
        }
        finally
        {
            bos.close();
        }
    }
}
