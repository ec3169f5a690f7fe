/*
 * Reports free and total space on internal data storage and on a secondary volume located through
 * the SECONDARY_STORAGE environment variable. Each size is a StatFs block count times the block
 * size. From API 18 (JELLY_BEAN_MR2) onward these are read through the long getters, and before
 * that through the int ones. The external sizes are only measured after externalMemoryAvailable
 * passes and are 0 otherwise.
 */
package com.mimenix.unzip.util

import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

class StorageUtil {
    companion object {
        /**
         * 判断外部存储是否可以使用
         */
        fun externalMemoryAvailable(): Boolean {
            // Both the primary external state and the secondary path must hold. A mounted primary
            // alone gives false when SECONDARY_STORAGE is unset or its path is missing.
            val externalMemoryAvailable = Environment.getExternalStorageState() ==
                    Environment.MEDIA_MOUNTED
            val secondaryStorage = System.getenv("SECONDARY_STORAGE")
            val isExist = secondaryStorage != null && File(secondaryStorage).exists()
            return isExist && externalMemoryAvailable
        }

        /**
         * 获取机身可用存储大小
         */
        fun getAvailableInternalMemorySize(): Long {
            val data = Environment.getDataDirectory()
            val path = data.path
            val stat = StatFs(path)
            // Values are widened to Long before multiplying, so the product does not overflow Int:
            // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes.
            val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockSizeLong
            } else {
                stat.blockSize.toLong()
            }
            // Available blocks counts only those free and usable by applications, which can be
            // fewer than all free blocks.
            val availableBlocks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.availableBlocksLong
            } else {
                stat.availableBlocks.toLong()
            }
            return availableBlocks * blockSize
        }

        /**
         * 获取机身总存储大小
         */
        fun getTotalInternalMemorySize(): Long {
            val data = Environment.getDataDirectory()
            val path = data.path
            val stat = StatFs(path)
            val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockSizeLong
            } else {
                stat.blockSize.toLong()
            }
            // Total counts every block of the file system, used or not.
            val totalBlocks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockCountLong
            } else {
                stat.blockCount.toLong()
            }
            return totalBlocks * blockSize
        }

        /**
         * 获取外部存储可用大小
         */
        fun getAvailableExternalMemorySize(): Long {
            if (externalMemoryAvailable()) {
                // The variable is read again here, after the check above has confirmed it is set
                // and its path exists.
                val stat = StatFs(System.getenv("SECONDARY_STORAGE"))
                val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    stat.blockSizeLong
                } else {
                    stat.blockSize.toLong()
                }
                val availableBlocks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    stat.availableBlocksLong
                } else {
                    stat.availableBlocks.toLong()
                }
                return availableBlocks * blockSize
            } else {
                // 0 is returned both for an absent volume and for a full one, so the value alone
                // cannot tell them apart.
                return 0
            }
        }

        /**
         * 获取外部存储总大小
         */
        fun getTotalExternalMemorySize(): Long {
            if (externalMemoryAvailable()) {
                val stat = StatFs(System.getenv("SECONDARY_STORAGE"))
                val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    stat.blockSizeLong
                } else {
                    stat.blockSize.toLong()
                }
                val totalBlocks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    stat.blockCountLong
                } else {
                    stat.blockCount.toLong()
                }
                return totalBlocks * blockSize
            } else {
                // Same 0 result when no secondary volume is found.
                return 0
            }
        }
    }
}
