package com.prirara.ar.android;

public final class R {
    public static final class attr {
        /** Which camera to use.
         */
        public static final int camera_id = 0x7f010001;
        /** Show a FPS indicator when rendering the camera preview.
         */
        public static final int show_fps = 0x7f010000;
    }
    public static final class drawable {
        public static final int udjat = 0x7f020000;
    }
    public static final class id {
        public static final int any = 0x7f030000;
        public static final int back = 0x7f030001;
        public static final int front = 0x7f030002;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class style {
        public static final int GdxTheme = 0x7f050000;
    }
    public static final class styleable {
        /** Attributes that can be used with a CameraBridgeViewBase.
           @see #CameraBridgeViewBase_camera_id
           @see #CameraBridgeViewBase_show_fps
         */
        public static final int[] CameraBridgeViewBase = {
            0x7f010000, 0x7f010001
        };
        /** <p>This symbol is the offset where the {@link com.prirara.ar.android.R.attr#camera_id}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
         */
        public static final int CameraBridgeViewBase_camera_id = 1;
        /** <p>This symbol is the offset where the {@link com.prirara.ar.android.R.attr#show_fps}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
         */
        public static final int CameraBridgeViewBase_show_fps = 0;
    };
}
