package com.ixtator.fadu.helpers;

import android.content.Context;
import android.os.Environment;

import com.ixtator.fadu.R;
import com.ixtator.fadu.classes.Article;
import com.ixtator.fadu.classes.Country;

import java.io.File;
import java.text.DecimalFormat;

/******************************************************************************
 * This class helps with some file operations needed all over the app
 * The main function is to get the file path depending on the file passed by the parameters
 *****************************************************************************/
public class FileHelper {

    // This function gets the file saved/stored depending on the following parameters
    // @Context context        -> the context of the application
    // @Country country        -> the country which the file belongs to
    // @ArticleType types      -> the type of tha file
    // @String name            -> the file name
    public static File getStorageFile(Context context, Country country, Article.ArticleType type, String name) {
        //get the storage directory of Nomadaapp
        if(country == null)
            return null;
        //get the articles file path
        String directoryPath =  Environment.getExternalStorageDirectory().toString() + File.separator
                + context.getString(R.string.storageDir) + File.separator + "COUNTRIES" + File.separator
                + country.getCode() + File.separator + type;

        //create directory
        File folder = new File(directoryPath);
        // Directories are created as a side effect of building the path; the result of mkdirs is
        // not checked, so the returned File may point into a folder that could not be created.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        // Only the path is returned; the file itself is never created here.
        return new File(folder.getPath() + File.separator + name);
    }

    /**
     * Path is storageDir/type/name under external storage, with no country segment. name may
     * contain separators, which then become extra subfolders.
     */
    public static File getStorageFile(Context context, String type, String name) {
        //get the storage directory of Nomadaapp
        String directoryPath =  Environment.getExternalStorageDirectory().toString() + File.separator
                + context.getString(R.string.storageDir) + File.separator + type + File.separator
                + name;

        File file = new File(directoryPath);

        // anyway in case it does not exist
        if (!file.exists()) {
            // The parent is never null here because the path always contains separators. Only the
            // parent folders are created, not the file.
            File dir = file.getParentFile();
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }

        return file;
    }

    //get the local root directory/folder where all the files of the country are
    public static File getCountryDirectory(Context context, Country country){
        // Same prefix as getStorageFile with a Country, without the type segment, so every type
        // folder of the country lies under this directory. country must not be null.
        String directoryPath =  Environment.getExternalStorageDirectory().toString() + File.separator
                + context.getString(R.string.storageDir) + File.separator + "COUNTRIES" + File.separator
                + country.getCode();
        return new File(directoryPath);
    }
    //get the file name of an URL
    public static String getFileName(String url){
        return url.substring(url.lastIndexOf("/")+1);
    }
    //get the directory of the given country and resource type (the folder is not created)
    public static File getStorageDirectory(Context context, Country country, Article.ArticleType type) {
        String directoryPath =  Environment.getExternalStorageDirectory().toString() + File.separator
                + context.getString(R.string.storageDir) + File.separator + "COUNTRIES" + File.separator
                + country.getCode() + File.separator + type;
        return new File(directoryPath);
    }

    /**
     * type is relative to storageDir. The folder itself is removed too, not only its contents.
     */
    public static boolean deleteDirectory(Context context, String type) {
        String directoryPath =  Environment.getExternalStorageDirectory().toString() + File.separator
                + context.getString(R.string.storageDir) + File.separator + type;
        File folder = new File(directoryPath);
        return deleteFolder(folder);
    }

    /**
     * Delete a folder.
     * @param path File or directory to be deleted
     * @return true if the deletion was successful, otherwise false
     **/
    private static boolean deleteFolder(File path) {
        // Children go first because File.delete fails on a non-empty directory. The result of each
        // child deletion is ignored, so only the final delete decides the return value. A missing
        // path returns false.
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return path.delete(); // not a directory or it could not be listed
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolder(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // The current directory contains no entries.
        return (path.delete());
    }

    //get the file extension of the passed filename
    //if the filename contains no extension return an empty string
    public static String getExtension(String filename) {
        String ext = "";
        int i = filename.lastIndexOf('.');
        // i > 0 (not >= 0) treats a leading dot as part of the name: ".nomedia" gives "" and
        // "a.tar.gz" gives "gz".
        if (i > 0) {
            ext = filename.substring(i+1);
        }
        return ext;
    }

    public static String changeExtensionToUppercase(String url) {
        String urlWithNoFilename = url.substring(0, url.lastIndexOf('/'));
        String filename = getFileName(url);
        String extension = getExtension(filename);
        String filenameWithUppercaseExtension = filename.replace(extension, extension.toUpperCase());

        return urlWithNoFilename + "/" + filenameWithUppercaseExtension;
    }

    //get the folder/directory size in Bytes
    public static long getDirectorySize(File dir) {
        return dirSize(dir);
    }

    //calculate the file size, resursively if the file is in a subdirectory
    private static long dirSize(File dir) {

        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            for(int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if(fileList[i].isDirectory() ) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return 0;
    }

    //take a file size (in bytes) and convert it to the String of appropiate size
    //eg. input 2684354560 output 2 Gb
    public static String getStringSizeLengthFile(long size) {

        // Pattern "0" shows no decimals and rounds half-even: 1536 bytes is 1.5 Kb, shown as "2
        // Kb", and 500 bytes shows as "0 Kb".
        DecimalFormat df = new DecimalFormat("0");// define your format in which you want to display your file size

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        // Each unit is used until the size reaches the next one: 2684354560 / 1073741824 = 2.5,
        // shown as "2 Gb". Sizes of 1 Tb or more fall through and return "".
        if(size < sizeMb)
            return df.format(size / sizeKb)+ " Kb";
        else if(size < sizeGb)
            return df.format(size / sizeMb) + " Mb";
        else if(size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";

        return "";
    }

}
