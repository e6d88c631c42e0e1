// Stand-in for ML Kit's TextRecognizerOptionsInterface. Test class path only.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {}
