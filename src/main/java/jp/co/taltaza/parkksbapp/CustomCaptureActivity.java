/*
 * Subclasses the barcode scanner's CaptureActivity without changing any of its behavior.
 */
package jp.co.taltaza.parkksbapp;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CustomCaptureActivity extends CaptureActivity {

}
