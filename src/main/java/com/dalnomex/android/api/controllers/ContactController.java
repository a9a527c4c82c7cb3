/*
 * Declares an empty controller class with no request methods.
 */
package com.dalnomex.android.api.controllers;

public class ContactController {
}
