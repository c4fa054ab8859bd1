/*
 * Holds app-wide flags and shared drawing objects. Init reads the app name and the debug and trial
 * settings from string resources once, then builds the constant paints. Until Init runs, logging
 * stays silent because the debug flag starts false, and the Constants fields are null.
 */
package com.zalberex.towerraiders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

@SuppressWarnings("SameReturnValue")
public class App {
    private static boolean IsTrial = false;
    private static boolean IsDebug = false;
    private static boolean Profiling = false;
    private static String LogName;

    // One-time initialization
    public static void Init(Context context) {
        Resources res = context.getResources(); 

        App.LogName  = res.getString(R.string.app_name);

        // Logging does not happen if not IsDebug
        if (res.getString(R.string.debug).equalsIgnoreCase((new Boolean(true).toString())))
            App.IsDebug = true;
        
        // The resource value is compared with "true" ignoring case, so "TRUE" also sets the flag,
        // and any other value leaves it off.
        if (res.getString(R.string.trial).equalsIgnoreCase((new Boolean(true).toString())))
            App.IsTrial = true;
        
        // Init constants
        App.Constants.Init();
    }
    
    public static class Constants {
        public static Paint DefaultPaint;
        public static Matrix IdentityMatrix;
        public static Paint GreenToRedPaint;
        public static Paint GreenToYellowPaint;
        public static void Init() {
            DefaultPaint = new Paint();
            IdentityMatrix = new Matrix();
            
            // Init GreenToRedPaint
            float[] mat = new float[20];
            // ColorMatrix reads the 20 floats as four rows of five (red, green, blue, alpha,
            // offset). Here output red is 1.1 times input green, output green copies input red,
            // and blue and alpha pass through, so green pixels turn red.
            mat[1] = 1.1f;
            mat[5] = 1.0f;
            mat[12] = 1.0f;
            mat[18] = 1.0f;
            
            ColorMatrix matrixRed = new ColorMatrix(mat);
            
            App.Constants.GreenToRedPaint = new Paint();
            App.Constants.GreenToRedPaint.setColorFilter(new ColorMatrixColorFilter(matrixRed));

            // Init GreenToYellowPaint
            mat = new float[20];
            mat[0] = 0.0f;
            // Output red and green both copy input green while blue and alpha pass through, so
            // green pixels turn yellow.
            mat[1] = 1.0f;
            mat[5] = 0f;
            mat[6] = 1f;
            mat[12] = 1.0f;
            mat[18] = 1.0f;
            
            ColorMatrix matrixYellow = new ColorMatrix(mat);
            
            App.Constants.GreenToYellowPaint = new Paint();
            App.Constants.GreenToYellowPaint.setColorFilter(new ColorMatrixColorFilter(matrixYellow));
        }
        
        public static Paint paintRef() {
            return App.Constants.DefaultPaint;
        }
    }

    public static void Log(String text) {
        if (App.IsDebug) {
            // Written at warning level under the app name tag, and only when the debug flag is
            // set.
            Log.w(App.LogName, text);
        }
    }
    
    public static boolean  IsRelease() {
        return !App.IsDebug;
    }

    public static boolean IsDebug() {
        return App.IsDebug;
    }
    public static boolean IsProfiling() {
        // Profiling counts only while debug is also on.
        return App.IsDebug && App.Profiling;
    }

    public static boolean IsPaid() {
        return !App.IsTrial;
    }
    public static boolean IsTrial() {
        return true;
    }

    public static String OptionsPreference() {
        return "OPTIONS";
    }
    public static boolean RenderPaths() {
        return false;
    }
    public static String Package() {
        return "com.zalberex.towerraiders";   
    }
    public static String GoldPackage() {
        return "com.zalberex.towerraidersgold";   
    }

}
