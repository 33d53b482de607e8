// Stand-in for the UMP consent SDK, which the registry does not serve.
package com.google.android.ump;

public class FormError {
}
