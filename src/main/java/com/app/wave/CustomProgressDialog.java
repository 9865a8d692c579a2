package com.app.wave;

/**
 * Progress dialog type of the registration and verification tasks; they only declare fields of it.
 */
public class CustomProgressDialog {
}
