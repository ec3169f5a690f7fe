/*
 * Lets a caller be handed the File once it has been created.
 */
package com.mimenix.unzip.dialog

import java.io.File

interface NewFileCreatedCallback {
    fun onNewFileCreated(file: File)
}
