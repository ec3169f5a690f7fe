/*
 * Stateless helpers that a file list can use to label entries. Icon choice and archive detection
 * depend only on the text after the last dot of the name. Name picking probes the file system
 * until a path is free, and size text is derived arithmetically from a byte count.
 */
package com.mimenix.unzip.util

import com.mimenix.unzip.R
import java.io.File

class FileUtil {
    companion object {
        fun getFileResIcon(file: File): Int {
            // Directories are tested first, so a folder named like "x.zip" still gets the folder
            // icon.
            if (file.isDirectory) {
                return R.drawable.ic_folder
            }

            // Matching is case-sensitive, so "PDF" falls to the generic icon. gz, bz2, rar and tar
            // share one icon, while zip has its own and 7z has none.
            return when (file.extension) {
                "ai" -> R.drawable.file_ai
                "gz" -> R.drawable.file_zip_1
                "js" -> R.drawable.file_javascript
                "avi" -> R.drawable.file_avi
                "bz2" -> R.drawable.file_zip_1
                "css" -> R.drawable.file_css
                "dbf" -> R.drawable.file_dbf
                "doc" -> R.drawable.file_doc
                "dwg" -> R.drawable.file_dwg
                "exe" -> R.drawable.file_exe
                "fla" -> R.drawable.file_fla
                "iso" -> R.drawable.file_iso
                "jpg" -> R.drawable.file_jpg
                "mp3" -> R.drawable.file_mp3
                "mp4" -> R.drawable.file_mp4
                "pdf" -> R.drawable.file_pdf
                "png" -> R.drawable.file_png
                "ppt" -> R.drawable.file_ppt
                "psd" -> R.drawable.file_psd
                "rar" -> R.drawable.file_zip_1
                "rtf" -> R.drawable.file_rtf
                "svg" -> R.drawable.file_svg
                "tar" -> R.drawable.file_zip_1
                "txt" -> R.drawable.file_txt
                "xls", "xlsx" -> R.drawable.file_xls
                "xml" -> R.drawable.file_xml
                "zip" -> R.drawable.file_zip
                "docx" -> R.drawable.file_doc
                "html" -> R.drawable.file_html
                "json" -> R.drawable.file_json_file
                else -> R.drawable.file_file
            }
        }

        fun isArchiveFile(file: File): Boolean {
            val archiveExtension = arrayOf("zip", "tar", "bz2", "gz", "7z")
            // Returns false for directories and for paths that do not exist, whatever the
            // extension.
            return file.isFile && archiveExtension.contains(file.extension)
        }

        /**
         * return new filename
         */
        fun getNewFileName(path: File, fileName: String, extension: String): String {
            // extension is appended as given, so it must carry its own dot. With a.zip and
            // a(1).zip present, ("a", ".zip") returns "a(2)", without the extension.
            var counter = 1
            var newName = fileName
            var newFile = File(path.path + "/" + newName + extension)
            while (newFile.exists()) {
                newName = fileName + "(" + counter + ")"
                newFile = File(path.path + "/" + newName + extension)
                counter++
            }

            return newName
        }

        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            val unit = if (si) 1000 else 1024
            // Values under one unit, negatives included, are printed as plain bytes.
            if (bytes < unit) return "$bytes B"
            // exp is the power of unit just below bytes. For 1536 with si false,
            // log(1536)/log(1024) ≈ 1.06 gives exp 1, prefix "Ki" and "1.5 KiB".
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }
    }
}
