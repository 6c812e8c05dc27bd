package com.jallevel.textscanner

/**
 * This is a file-private request code. It only has to differ from other request codes in use.
 */
private const val REQUEST_CODE_PERMISSIONS = 10
