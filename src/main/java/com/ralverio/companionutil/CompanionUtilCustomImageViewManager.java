/*
 * Builds background images fitted to the current screen and caches them as PNG files in the app's
 * private storage, keyed by orientation and resource id. initialize must run first, because every
 * other instance method uses the Context it supplies. getDrawable first tries the cache, which
 * counts as a hit only when a matching .ver file holds a number no lower than VERSION. On a miss
 * it decodes the resource, crops and scales it to the display, writes the PNG and its version
 * file, then reads the cache again.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum CompanionUtilCustomImageViewManager {
    INSTANCE;

    private static final String TAG = CompanionUtilCustomImageViewManager.class.getSimpleName();
    /**
     * Number written to each .ver file; raising it makes every earlier cached image count as
     * outdated, so it is rebuilt.
     */
    private static final float VERSION = 0.45f;
    /**
     * Status bar height in dp, subtracted from the display height before the image is fitted.
     */
    private static final int STATUS_BAR_DPI = 25;

    /**
     * Set by initialize and null until then, which is what isReady reports.
     */
    private Context mContext;

    public void initialize(Context context) {
        CompanionUtilLogUtil.i(TAG, "initialize");
        mContext = context;
    }

    public boolean isReady(){
        return mContext != null;
    }
    public Drawable getDrawable(int resId){

        Drawable image  = getStoredImage(resId,VERSION);
        if(image == null){
           // If building or writing fails, the second read finds nothing and getDrawable returns
           // null.
           getCreateImage(resId,VERSION);
           image = getStoredImage(resId,VERSION);
       }
        return image;
    }

    private Drawable getStoredImage(int resId,float version) {

    Drawable image = null;
    String resourceName = resourceFileName(resId,version);

        try{
            // A missing PNG throws FileNotFoundException here; this is the normal cache-miss path
            // and is only logged.
            InputStream inPng = mContext.openFileInput(resourceName + ".png");
            Drawable tempImage = Drawable.createFromStream(inPng, "");
            inPng.close();
            InputStream inVer = mContext.openFileInput(resourceName + ".ver");
            BufferedReader br = new BufferedReader(new InputStreamReader(inVer, "UTF-8"));
            String verStr = br.readLine();
            br.close();
            if (verStr != null) {
                float inVerFloat = Float.parseFloat(verStr);
                // An older stored version leaves image null, so getDrawable rebuilds the image and
                // overwrites both files.
                if (inVerFloat < version) {
                    // Stored image is outdated.
                } else {
                    CompanionUtilLogUtil.i(TAG, "getStoredImage(): " + resourceName);
                    image = tempImage;
                }
            }

        }catch (FileNotFoundException e){
            CompanionUtilLogUtil.i(TAG,"getStoredImage():FileNotFound ");
        } catch (IOException e) {
            CompanionUtilLogUtil.e(TAG,"getStoredImage():IOException " + e.getMessage());
        } catch (Exception e){
            CompanionUtilLogUtil.e(TAG,"getStoredImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
        }

        return image;
    }
    /**
     * The name is "Land" or "Port" followed by the resource id, e.g. resource 42 in portrait gives
     * "Port42"; the version argument does not enter it.
     */
    private String resourceFileName(int resId,float version){
        String resourceName;
        boolean isLand = CompanionUtilAdjustUtil.isLandscape(CompanionUtilAdjustUtil.getDisplay(mContext));
        resourceName = isLand?"Land":"Port";
        resourceName = resourceName + resId;
        return resourceName;
    }

    private void getCreateImage(int resId,float version){
        float statusBarHeight, hardw,hardh, w,h,scale,scaleh,scalew;
        int cutw,cuth;
        Matrix matrix;
        Bitmap bmp;

        try{
            String resourceName = resourceFileName(resId,version);
            float density       = mContext.getResources().getDisplayMetrics().density;
            // With density 3 this gives 75 px, truncated to a whole number.
            statusBarHeight     = (int)(STATUS_BAR_DPI * density);
            hardw               = CompanionUtilAdjustUtil.getDisplayWidth(mContext);
            hardh               = CompanionUtilAdjustUtil.getDisplayHeight(mContext)-statusBarHeight;

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            // Reads only the resource's size into outWidth and outHeight, without allocating
            // pixels.
            BitmapFactory.decodeResource(mContext.getResources(), resId, option);

            CompanionUtilLogUtil.i(TAG, "Hard w:" + hardw + " h:" + hardh + " BG w:" + option.outWidth + " h:" + option.outHeight);
            scalew	= option.outWidth / hardw;
            scaleh  = option.outHeight / hardh;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Subsamples by a power of two below the smaller overshoot, so the decoded bitmap
            // stays larger than the target area in both directions.
            options.inSampleSize = getRoundDownPower2(Math.min(scalew,scaleh));
            options.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < 21) {
                options.inPurgeable 	= true;
            }
            bmp = BitmapFactory.decodeResource(mContext.getResources(), resId, options);

            w = bmp.getWidth();
            h = bmp.getHeight();
            CompanionUtilLogUtil.i(TAG, "scale w:" + scalew + " h:" + scaleh + " scale:" + Math.min(scalew,scaleh) +" Sample:" + options.inSampleSize + " Bmp w:" + w + " h:" + h);

            scalew = hardw / w;
            scaleh  = hardh / h;
            // The larger of the two ratios makes the image cover the whole area, so one side
            // overflows and is trimmed next.
            scale	= Math.max(scalew, scaleh);

            matrix = new Matrix();
            matrix.postScale(scale, scale);

            CompanionUtilLogUtil.i(TAG,"Matrix scale w:" + scalew + " h:" + scaleh + " scale:" + Math.max(scalew, scaleh));

            // Example: a 2160x3840 bitmap on a 1080x1845 area gives scalew 0.5 and scaleh about
            // 0.48, so scale is 0.5; the full width is kept and the height is cut to 1845/0.5 =
            // 3690.
            if(scalew > scaleh){
                cutw = bmp.getWidth();
                cuth = (int) (hardh / scale);
            }else{
                cutw = (int) (hardw / scale);
                cuth = bmp.getHeight();
            }

            // Crops around the centre; in that example the offsets are (0, 75), dropping 75 rows
            // at the top and 75 at the bottom.
            bmp = Bitmap.createBitmap(bmp,((int)w-cutw)/2,((int)h-cuth)/2,cutw,cuth,null,false);
            CompanionUtilLogUtil.i(TAG,"Cut w:" + cutw + " h:" + cuth + " scale:" + scale + " Bmp w:" + bmp.getWidth() + " h:" + bmp.getHeight());

            // Stretches the crop to exactly the display size minus the status bar.
            bmp  = Bitmap.createScaledBitmap(bmp,(int)hardw,(int)hardh,true);
            CompanionUtilLogUtil.i(TAG,"Bmp(scaled) w:" + bmp.getWidth() + " h:" + bmp.getHeight());

            FileOutputStream outPng = mContext.openFileOutput(resourceName + ".png", Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outPng);
            outPng.close();

            if (!bmp.isRecycled()) {
                bmp.recycle();
            }

            // The version file is written after the PNG, so a PNG left without a .ver file is
            // treated by getStoredImage as a miss.
            FileOutputStream outVer = mContext.openFileOutput(resourceName + ".ver", Context.MODE_PRIVATE);

            String verStr = ""+version;
            outVer.write(verStr.getBytes("UTF-8"));

            outVer.close();

            CompanionUtilLogUtil.i(TAG, "getCreateImage():Create New StoreImage " + resourceName);


        } catch(IOException e) {
            CompanionUtilLogUtil.e(TAG, "getCreateImage():IOException" + e.getMessage());
        } catch (Exception e){
            CompanionUtilLogUtil.e(TAG, "getCreateImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }
    /**
     * Returns the largest power of two strictly below scale, or 1 when scale is 2 or less: 3 gives
     * 2, 4 gives 2, 5 gives 4, and 0.5 gives 1.
     */
    public static int getRoundDownPower2(float scale){
        int x = 1;
        while(x < scale){
            x *= 2;
        }
        return Math.max(1,x/2);
    }
}
