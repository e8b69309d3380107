/*
 * Groups app constants; DeviceOrientation lists NULL plus three orientation values.
 */
package jp.ne.cybenex.tanshanotora;

public class TantoraConsts {

    public static enum DeviceOrientation {
        NULL, LANDSCAPE_LEFT, LANDSCAPE_RIGHT, PORTRAIT;
    }

}
