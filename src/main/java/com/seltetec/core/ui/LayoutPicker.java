/*
 * Chooses one of up to four layout resource ids from the device class and the screen orientation.
 * A screen counts as a tablet only when its longest side has at least 1200 pixels and its longer
 * physical side is at least 7 inches. The orientation then comes from the configuration, with
 * handset landscape turned into portrait while Force_Handset_Portrait is set, and pickLayout maps
 * the pair to the matching id. The public static fields act as global settings read on every call.
 */
package com.seltetec.core.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class LayoutPicker {

  private static enum Orientation {
    Portrait,
    Landscape
  }

  private static enum DeviceType {
    Handset,
    Tablet
  }

  private static enum LayoutType {
    Portrait,
    Landscape,
    TabletPortrait,
    TabletLandscape
  }

  /**
   * Used when the configuration reports neither portrait nor landscape.
   */
  public static Orientation Default_Orientation = Orientation.Portrait;
  public static int Tablet_Resolution_Threshold = 1200; // pixels
  public static float Tablet_Size_Threshold = 7; // display width in inches
  /**
   * Force_Tablet skips all measuring; Force_Handset_Portrait gives handsets the portrait layout
   * whatever the rotation.
   */
  public static boolean Force_Tablet = false;
  public static boolean Force_Handset_Portrait = true;

  private final static WindowManager getWindowManager(Context context) {
    return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  public final static Orientation determineOrientation(Context context, DeviceType deviceType) {
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (deviceType == DeviceType.Handset && Force_Handset_Portrait) {
        return Orientation.Portrait;
      } else {
        return Orientation.Landscape;
      }
    }
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return Orientation.Portrait;
    }
    return Default_Orientation;
  }

  /**
   * Width in inches is widthPixels / xdpi: 1600 px at 320 dpi gives 5.0. The longer side is
   * returned, so the result does not change with rotation.
   */
  private final static float determineDisplaySize(Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager(context).getDefaultDisplay().getMetrics(dm);
    return Math.max(dm.widthPixels/dm.xdpi, dm.heightPixels/dm.ydpi);
  }

  private final static int longestPixelDimension(Context context){
    Display display = getWindowManager(context).getDefaultDisplay();
    int width, height;
    // getSize exists from API level 13; older systems use the deprecated width and height getters.
    if (Build.VERSION.SDK_INT >= 13){
      Point size = new Point();
      display.getSize(size);
      width = size.x;
      height = size.y;
    } else {
      //noinspection deprecation
      width = display.getWidth();
      //noinspection deprecation
      height= display.getHeight();
    }
    // Longest side regardless of rotation: 1080 by 1920 gives 1920 either way.
    return width > height ? width : height;
  }

  /**
   * A longest side under 1200 px always means a handset. Only larger screens are tested for a
   * physical longer side of at least 7 inches: 1920 px at 400 dpi is 4.8 inches, so that is a
   * handset.
   */
  private final static DeviceType determineDeviceType(Context context) {
    if (Force_Tablet) return DeviceType.Tablet;
    if (longestPixelDimension(context) < Tablet_Resolution_Threshold){
      return DeviceType.Handset;
    } else {
      // high resolution: decide by the physical display width
      float displaySize = determineDisplaySize(context);
      // 2560 px at 320 dpi measures 8.0 inches and is a tablet; exactly 7 inches also counts as a
      // tablet.
      if (displaySize >= Tablet_Size_Threshold) {
        return DeviceType.Tablet;
      } else {
        return DeviceType.Handset;
      }
    }
  }

  private final static LayoutType determineLayoutType(Context context) {
    DeviceType deviceType = determineDeviceType(context);
    // Device type is decided first because the orientation depends on it.
    Orientation orientation = determineOrientation(context, deviceType);

    if (orientation == Orientation.Portrait) {
      if (deviceType == DeviceType.Handset) {
        return LayoutType.Portrait;
      } else {
        return LayoutType.TabletPortrait;
      }
    } else {
      if (deviceType == DeviceType.Handset) {
        return LayoutType.Landscape;
      } else {
        return LayoutType.TabletLandscape;
      }
    }
  }

  public final static int pickLayout(Context context, int layoutIfPortrait, int layoutIfLandscape) {
    // Handset layouts double as tablet layouts, so with this overload tablets differ from handsets
    // only by orientation.
    return pickLayout(context, layoutIfPortrait, layoutIfLandscape, layoutIfPortrait, layoutIfLandscape);
  }


  public final static int pickLayout(Context context,
                                     int layoutIfPortrait,
                                     int layoutIfLandscape,
                                     int layoutIfTabletPortrait,
                                     int layoutIfTabletLandscape) {

    LayoutType layoutType = determineLayoutType(context);


    switch (layoutType) {
      case Portrait:
        return layoutIfPortrait;
      case Landscape:
        return layoutIfLandscape;
      case TabletPortrait:
        return layoutIfTabletPortrait;
      case TabletLandscape:
        return layoutIfTabletLandscape;
    }
    // Needed for compilation, because Java does not treat a switch covering every enum constant as
    // exhaustive.
    return layoutIfPortrait;
  }
}
