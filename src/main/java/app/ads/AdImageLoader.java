/*
 * Downloads ad images by URL into an adCache folder under the app's cache directory and sets them
 * as view backgrounds. Each URL maps to one file named after the URL's String hashCode, so a later
 * call for the same URL finds the file and skips the network. All three methods follow one
 * pattern: check for the file, and if it is absent, hand GameApplication's submit a Runnable that
 * fetches with 10-second timeouts, writes a temporary file and renames it into place.
 * loadCachedBackground then posts the view update through runOnUiThread, loadCachedBackgroundThen
 * posts it through AdManager.runForPlacement, and cacheImage only fills the cache.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import com.smartads.plugin.GameApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers only, with no fields; the files on disk under adCache are the only thing shared
 * between calls.
 */
public class AdImageLoader {
    
    /**
     * Paints the view with a translucent white placeholder, then shows the cached image for url,
     * downloading it first when no cached file exists. The placeholder is set directly on the
     * calling thread; later view changes go through runOnUiThread.
     */
    public static void loadCachedBackground(final Activity activity, final View view, final String url){
        
        view.setBackgroundColor(0xEFFFFFFF);
        
        // Only one directory level is created with mkdir, which is enough because getCacheDir
        // returns the app's existing cache directory.
        final String cacheDir = activity.getCacheDir().getPath() + "/adCache/";
        if(!new File(cacheDir).exists()){
            new File(cacheDir).mkdir();
        }
        
        // The cache key is the URL's String hashCode written as decimal text, so negative hashes
        // keep their minus sign; for example, a hash of -1234 gives the file adCache/-1234.
        final String filename = "" + url.hashCode();
        final String filePath = cacheDir + filename;
        
        // An existing file is taken to be a complete image, because a download only reaches this
        // name through the rename after the copy.
        if(!new File(filePath).exists()){
            
            // Network and disk work are wrapped in the Runnable handed to submit; the view is
            // touched again only through the task posted with runOnUiThread.
            GameApplication.getInstance().submit(new Runnable(){
                
                @Override
                public void run(){    
                    HttpURLConnection con = null;
                    // This initial value is the status that stays in place when opening the
                    // connection or reading the response code throws.
                    int status = HttpURLConnection.HTTP_NOT_FOUND;
                    
                    try{
                        con = (HttpURLConnection) (new URL(url)).openConnection();
                        con.setConnectTimeout(10 * 1000);
                        con.setReadTimeout(10 * 1000);
                        // Bypasses the HTTP cache, so the bytes saved here come from the server's
                        // response.
                        con.setUseCaches(false);
                        status = con.getResponseCode();
                    }catch(Exception ex){
                        // connection failure is treated as 404
                    }
                    
                    // Only an exact 200 is downloaded; any other status, such as 204 or 404, goes
                    // to the else branch.
                    if(status == HttpURLConnection.HTTP_OK){
                        InputStream in = null;
                        FileOutputStream fos = null; 
                        // The body goes to a temporary file that takes the cache file's name
                        // only once it is whole, so a download that fails or is still running is
                        // never found as a cached image.
                        File part = null;
                        try{
                            in = con.getInputStream();
                            // Copies the body in 1 KB chunks into the temporary file.
                            byte [] buffer = new byte [1024];
                            // The null suffix gives the temporary name a .tmp ending, and
                            // createTempFile adds unique characters, so it cannot clash with the
                            // final cache file or with another download of the same URL running at
                            // the same time.
                            part = File.createTempFile(filename, null, new File(cacheDir));
                            fos = new FileOutputStream(part);
                            int length = -1;
                            while((length = in.read(buffer)) != -1){
                                fos.write(buffer, 0, length);
                             }
                            // The stream is closed before the rename, so every written byte is in
                            // the file when it takes the cache name.
                            fos.close();
                            // The result of renameTo is not checked; when the rename does not
                            // happen, the temporary file is deleted in finally and the next call
                            // downloads the URL again.
                            part.renameTo(new File(filePath));
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }finally {
                            try {
                                // The input is closed first, so a missing or failing output
                                // cannot keep it open.
                                if(in != null){
                                    in.close();
                                }
                                // After a finished download, fos is already closed, and flushing
                                // and closing a FileOutputStream a second time does nothing.
                                fos.flush();
                                fos.close();
                                // Drops what a failed download left; after a finished one the
                                // temporary name is gone and nothing is removed.
                                part.delete();
                                
                                // The view update is posted from inside finally, so it is
                                // attempted after both a finished copy and a failed one, and the
                                // file check inside decides which case applies.
                                activity.runOnUiThread(new Runnable() {
            
                                    @Override
                                    public void run() {
                                        // A failed download leaves no file, and the
                                        // white fill stays.
                                        if(!new File(filePath).exists()){
                                            return;
                                        }
                                        // setBackground exists from API 16 (Jelly Bean) onward;
                                        // older devices use setBackgroundDrawable with a
                                        // BitmapDrawable built from the same decoded file.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                            view.setBackground(AdUtils.toDrawable(BitmapFactory.decodeFile(filePath)));
                                        }else{
                                            view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
                                        }
                                    }
                                });
                                
                            }catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    }else{
                        // On a non-200 status or a failed connection, any file that has appeared
                        // at the cache path since the check above is removed, so a later call
                        // fetches the URL again.
                        try{
                            if(new File(filePath).exists()){
                                new File(filePath).delete();
                            }
                        }catch(Exception ignore){ignore.printStackTrace();}
                    }
                    // Disconnect runs in both outcomes; con is null only when the URL could not be
                    // opened.
                    if(con != null){
                        con.disconnect();
                    }
                }
            });
            
        }else{
            // Cache hit: the file is decoded and applied inside the posted UI task, with no
            // network access.
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        view.setBackground(AdUtils.toDrawable(BitmapFactory.decodeFile(filePath)));
                    }else{
                        view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
                    }
                }
            });
        }
        
    }
    
    
    /**
     * Prefetch only: downloads the image for url into the same cache file the two background
     * loaders read and never touches a view, so a later loadCachedBackground for that URL takes
     * its cache-hit branch. Does nothing when the file is already present.
     */
    public static void cacheImage(final Context context, final String url){
        
        final String cacheDir = context.getCacheDir().getPath() + "/adCache/";
        if(!new File(cacheDir).exists()){
            new File(cacheDir).mkdir();
        }
        
        final String filename = "" + url.hashCode();
        final String filePath = cacheDir + filename;
        
        if(!new File(filePath).exists()){
            GameApplication.getInstance().submit(new Runnable(){
                
                @Override
                public void run(){    
                    HttpURLConnection con = null;
                    int status = HttpURLConnection.HTTP_NOT_FOUND;
                    
                    try{
                        con = (HttpURLConnection) (new URL(url)).openConnection();
                        con.setConnectTimeout(10 * 1000);
                        con.setReadTimeout(10 * 1000);
                        con.setUseCaches(false);
                        status = con.getResponseCode();
                    }catch(Exception ex){
                        // connection failure is treated as 404
                    }
                    
                    if(status == HttpURLConnection.HTTP_OK){
                        InputStream in = null;
                        FileOutputStream fos = null; 
                        File part = null;
                        try{
                            in = con.getInputStream();
                            byte [] buffer = new byte [1024];
                            // Same temp-then-rename step as in loadCachedBackground, so a prefetch
                            // and a background load of the same URL running together each write
                            // their own temporary file.
                            part = File.createTempFile(filename, null, new File(cacheDir));
                            fos = new FileOutputStream(part);
                            int length = -1;
                            while((length = in.read(buffer)) != -1){
                                fos.write(buffer, 0, length);
                             }
                            fos.close();
                            part.renameTo(new File(filePath));
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }finally {
                            try {
                                // The input is closed first, so a missing or failing output
                                // cannot keep it open.
                                if(in != null){
                                    in.close();
                                }
                                fos.flush();
                                fos.close();
                                // Drops what a failed download left; after a finished one the
                                // temporary name is gone and nothing is removed.
                                part.delete();
                                
                            }catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    }else{
                        // As in the other loaders, a failed status leaves no file at the cache
                        // path.
                        try{
                            if(new File(filePath).exists()){
                                new File(filePath).delete();
                            }
                        }catch(Exception ignore){ignore.printStackTrace();}
                    }
                    if(con != null){
                        con.disconnect();
                    }
                }
            });
        }
        
    }
    
    
    /**
     * Same download-and-cache flow as loadCachedBackground, but it takes a Context instead of an
     * Activity and applies the image through AdManager.runForPlacement with placement instead of
     * runOnUiThread. The placeholder color is still set directly by this call.
     */
    public static void loadCachedBackgroundThen(final String placement, final Context context, final View view, final String url){
        
        view.setBackgroundColor(0xEFFFFFFF);
        
        
        final String cacheDir = context.getCacheDir().getPath() + "/adCache/";
        if(!new File(cacheDir).exists()){
            new File(cacheDir).mkdir();
        }
        
        final String filename = "" + url.hashCode();
        final String filePath = cacheDir + filename;
        
        if(!new File(filePath).exists()){
            
           
            GameApplication.getInstance().submit(new Runnable(){
                
                @Override
                public void run(){    
                    HttpURLConnection con = null;
                    int status = HttpURLConnection.HTTP_NOT_FOUND;
                    
                    try{
                        con = (HttpURLConnection) (new URL(url)).openConnection();
                        con.setConnectTimeout(10 * 1000);
                        con.setReadTimeout(10 * 1000);
                        con.setUseCaches(false);
                        status = con.getResponseCode();
                    }catch(Exception ex){
                        // connection failure is treated as 404
                    }
                    
                    if(status == HttpURLConnection.HTTP_OK){
                        InputStream in = null;
                        FileOutputStream fos = null; 
                        File part = null;
                        try{
                            in = con.getInputStream();
                            byte [] buffer = new byte [1024];
                            part = File.createTempFile(filename, null, new File(cacheDir));
                            fos = new FileOutputStream(part);
                            int length = -1;
                            while((length = in.read(buffer)) != -1)
                            {
                                fos.write(buffer, 0, length);
                             }
                            fos.close();
                            part.renameTo(new File(filePath));
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }finally {
                            try {
                                // The input is closed first, so a missing or failing output
                                // cannot keep it open.
                                if(in != null){
                                    in.close();
                                }
                                fos.flush();
                                fos.close();
                                // Drops what a failed download left; after a finished one the
                                // temporary name is gone and nothing is removed.
                                part.delete();
                                
                                // The posted task checks the file again, because this finally
                                // block also runs after a failed copy whose temporary file was
                                // just deleted.
                                AdManager.runForPlacement(placement, new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        if(!new File(filePath).exists()){
                                            return;
                                        }
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                            view.setBackground(AdUtils.toDrawable(BitmapFactory.decodeFile(filePath)));
                                        }else{
                                            view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
                                        }
                                    }
                                });
                                
                            }catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    }else{
                        try{
                            if(new File(filePath).exists()){
                                new File(filePath).delete();
                            }
                        }catch(Exception ignore){ignore.printStackTrace();}
                    }
                    if(con != null){
                        con.disconnect();
                    }
                }
            });
            
        }else{
            // Cache hit: the update is handed to runForPlacement at once, and the task does not
            // check the file again.
            AdManager.runForPlacement(placement, new Runnable() {
                
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        view.setBackground(AdUtils.toDrawable(BitmapFactory.decodeFile(filePath)));
                    }else{
                        view.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(filePath)));
                    }
                }
            });
            
        }
        
    }
    
}
