/*
 * Checks a remote JSON endpoint for a newer app version and offers it to the user in a dialog.
 * checkForUpdates runs on the IO dispatcher, reads the installed versionName, fetches the server
 * JSON and builds an UpdateInfo whose updateAvailable comes from compareVersions. Every failure
 * path ends in a default UpdateInfo with empty strings and both flags false. showUpdateDialog
 * presents that result, and its positive button passes updateUrl to startUpdate, which opens it
 * with an ACTION_VIEW intent.
 */
package com.obtafen.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

class UpdateManager(private val context: Context) {
    companion object {
        private const val TAG = "UpdateManager"
        private const val UPDATE_CHECK_URL = "https://updates.example/check-update.php"
    }

    data class UpdateInfo(
        val versionName: String,
        val forceUpdate: Boolean,
        val updateUrl: String,
        val updateMessage: String,
        val updateAvailable: Boolean = false
    )

    /**
     * Returns 1, -1 or 0 for newer, older or equal, comparing dot-separated segments as integers;
     * "1.10" vs "1.9" gives 1 because 10 > 9.
     */
    private fun compareVersions(version1: String, version2: String): Int {
        Log.d(TAG, "Comparing versions: $version1 vs $version2")
        val v1Parts = version1.split(".")
        val v2Parts = version2.split(".")
        
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxLength) {
            // Missing or non-numeric segments count as 0, so "1.2" equals "1.2.0" and "2.a" equals
            // "2.0".
            val v1Part = v1Parts.getOrNull(i)?.toIntOrNull() ?: 0
            val v2Part = v2Parts.getOrNull(i)?.toIntOrNull() ?: 0
            when {
                v1Part > v2Part -> return 1
                v1Part < v2Part -> return -1
            }
        }
        return 0
    }

    private fun startUpdate(updateUrl: String) {
        Log.d(TAG, "Starting update process with URL: $updateUrl")
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)).apply {
                // Needed because the constructor context may not be an Activity, and starting an
                // activity from a non-Activity context without this flag throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "Update intent launched successfully")
        } catch (e: Exception) {
            // A failure here, such as no app able to open the URL, is only logged; the user sees
            // nothing.
            Log.e(TAG, "Error launching update intent", e)
        }
    }

    suspend fun checkForUpdates(): UpdateInfo = withContext(Dispatchers.IO) {
        Log.i(TAG, "Starting update check process...")
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentVersionName = packageInfo.versionName
            Log.d(TAG, "Current app version: $currentVersionName")

            val connection = URL(UPDATE_CHECK_URL).openConnection() as HttpsURLConnection
            // Connect and read each time out after 5000 ms, so an unreachable server drops to the
            // default result instead of hanging.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            try {
                Log.d(TAG, "Connecting to update server...")
                connection.connect()
                val responseCode = connection.responseCode
                Log.d(TAG, "Server response code: $responseCode")
                
                // Any non-200 status falls through to the default result without throwing.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    Log.d(TAG, "Server response: $response")
                    
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.has("data")) {
                        val data = jsonResponse.getJSONObject("data")
                        // getString and getBoolean throw JSONException when a key is missing,
                        // which the inner catch rethrows and the outer generic catch turns into
                        // the default result.
                        val serverVersionName = data.getString("version_name")
                        Log.i(TAG, "Server version: $serverVersionName")
                        
                        // updateAvailable is true only when the server version is strictly newer;
                        // server "1.3" against installed "1.2.5" compares 3 > 2 and yields true.
                        val updateInfo = UpdateInfo(
                            versionName = serverVersionName,
                            forceUpdate = data.getBoolean("force_update"),
                            updateUrl = data.getString("update_url"),
                            updateMessage = data.getString("update_message"),
                            updateAvailable = compareVersions(serverVersionName, currentVersionName) > 0
                        )
                        
                        Log.i(TAG, "Update check result: available=${updateInfo.updateAvailable}, " +
                              "force=${updateInfo.forceUpdate}, " +
                              "version=${updateInfo.versionName}")
                        return@withContext updateInfo
                    } else {
                        Log.w(TAG, "Server response missing 'data' field")
                    }
                } else {
                    Log.e(TAG, "Server returned error code: $responseCode")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading server response", e)
                // Rethrown so the finally block still disconnects and the outer catches pick the
                // log message by exception type.
                throw e
            } finally {
                connection.disconnect()
            }
        } catch (e: UnknownHostException) {
            Log.e(TAG, "Network error: Unable to reach update server", e)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting package info", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during update check", e)
        }
        
        Log.w(TAG, "Returning default UpdateInfo due to error")
        // Indistinguishable from "no update" except by the empty versionName.
        return@withContext UpdateInfo("", false, "", "")
    }

    /**
     * This context parameter shadows the constructor property; the dialog uses it, while
     * startUpdate launches with the constructor context.
     */
    fun showUpdateDialog(context: Context, updateInfo: UpdateInfo) {
        Log.d(TAG, "Showing update dialog for version ${updateInfo.versionName}")
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${updateInfo.versionName}")
            .setMessage(updateInfo.updateMessage)
            .setPositiveButton("立即更新") { _, _ ->
                Log.d(TAG, "User accepted update")
                startUpdate(updateInfo.updateUrl)
            }
        
        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton("稍后再说") { _, _ ->
                Log.d(TAG, "User postponed update")
            }
        }
        
        // With forceUpdate there is no negative button and no back or outside dismissal, so the
        // update button is the only way out.
        builder.setCancelable(!updateInfo.forceUpdate)
        builder.show()
    }
}
