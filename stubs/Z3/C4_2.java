// Stand-in for the camera-preview use-case helper (outside library, not served): c tells a video-capture use case by its name.
package Z3;

import E.U0_2;

public class C4_2 {
    public static boolean c(U0_2 useCase) {
        return String.valueOf(useCase.i).startsWith("VideoCapture");
    }
}
