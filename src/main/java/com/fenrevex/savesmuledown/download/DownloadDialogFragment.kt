/*
 * Shows one song or video passed in the fragment arguments as a dialog, with its thumbnail and
 * names, and lets the user stream it in VideoPlayerActivity or save it to a folder on external
 * storage with ThinDownloadManager. Saving needs WRITE_EXTERNAL_STORAGE, which is asked for
 * through EasyPermissions under request code 111. Progress callbacks drive the circle progress
 * view. On completion the play button comes back, DownloadState is flagged and the file is
 * broadcast to the media scanner. song.isVideo picks both mediaType, set when the view is built,
 * and extension, set on each download tap before downloadFile reads it.
 */
package com.fenrevex.savesmuledown.download

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenrevex.savesmuledown.R
import com.fenrevex.savesmuledown.ZoomImageActivity
import com.fenrevex.savesmuledown.model.DownloadItem
import com.fenrevex.savesmuledown.utils.AdManager
import com.fenrevex.savesmuledown.VideoPlayerActivity
import com.bumptech.glide.Glide
import com.github.lzyzsd.circleprogress.CircleProgress
import com.google.android.material.snackbar.Snackbar
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListener
import com.thin.downloadmanager.ThinDownloadManager

import de.hdodenhof.circleimageview.CircleImageView

import pub.devrel.easypermissions.EasyPermissions

import java.io.File

class DownloadDialogFragment : DialogFragment() {

    /**
     * Set from the arguments in onCreateView; every click handler reads it, so none of them may
     * run before that.
     */
    lateinit var song: DownloadItem
    lateinit var downloadBTN: Button
    lateinit var playBTN: ImageView
    lateinit var cancelBTN: Button
    lateinit var rotation: Animation

    private var circleProgress: CircleProgress? = null
    private var cache: HashMap<Any, Any>? = null

    /**
     * Passed to VideoPlayerActivity; onCreateView replaces the default with "audio" when the item
     * is not a video.
     */
    private var mediaType = "video"
    /**
     * Appended to the timestamped file name in downloadFile; the download tap sets it just before
     * that call.
     */
    private var extension = ".mp4"
    /**
     * Replaced on each download and read again in onDownloadComplete to find the file to scan.
     */
    private var downloadUri: Uri? = null
    /**
     * A new manager is made for each download and released on completion or failure.
     */
    private var downloader: ThinDownloadManager? = null
    // Outlives the dialog, for a download that ends after it is closed.
    private var appContext: Context? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_dialog_download, container, false)

        /*Ad*/

        AdManager.loadInterstitial(context)

        // The caller must put a Serializable DownloadItem under "Object"; without it this line throws.
        val arguments = arguments!!
        song = arguments.getSerializable("Object") as DownloadItem
        val context = context!!
        rotation = AnimationUtils.loadAnimation(context, R.anim.rotate)
        // Keeps the final rotated state after the animation ends instead of snapping back.
        rotation.fillAfter = true

        val singerName = rootView.findViewById<TextView>(R.id.nameTV)
        downloadBTN = rootView.findViewById(R.id.downloadBTN)
        playBTN = rootView.findViewById(R.id.playBTN)
        cancelBTN = rootView.findViewById(R.id.cancelBTN)

        cancelBTN.setOnClickListener {
            this.dialog!!.dismiss()
            //Show ad
            AdManager.showInterstitial()
        }

        circleProgress = rootView.findViewById(R.id.circleProgress)
        // Stays hidden until the first onProgress callback makes it visible.
        circleProgress!!.visibility = View.GONE

        val songName = rootView.findViewById<TextView>(R.id.songNameTV)
        val thumbnail = rootView.findViewById<ImageView>(R.id.thumbnailIMG)
        val profilePic = rootView.findViewById<CircleImageView>(R.id.userProfilePic)

        Glide.with(context).load(song.thumbnailUrl).into(profilePic)
        profilePic.startAnimation(rotation)

        profilePic.setOnClickListener {
            val intent = Intent(this.context!!, ZoomImageActivity::class.java)
            intent.putExtra("u_img", song.thumbnailUrl)
            startActivity(intent)
        }

        singerName.text = song.name
        songName.text = song.title

        songName.ellipsize = TextUtils.TruncateAt.MARQUEE
        songName.setSingleLine(true)
        songName.marqueeRepeatLimit = 5
        // A marquee scrolls only on a single-line, selected TextView; setting isSelected starts
        // the scroll, which repeats 5 times.
        songName.isSelected = true

        Glide.with(context).load(song.thumbnailUrl).into(thumbnail)

        val isVideo = song.isVideo
        mediaType = if (!isVideo) "audio" else "video"

        playBTN.visibility = View.VISIBLE
        playBTN.setOnClickListener {
            //Play in player
            val i = Intent(this.context!!, VideoPlayerActivity::class.java)
            i.putExtra("uri", song.urlSong)
            i.putExtra("mediaType", mediaType)
            i.putExtra("thumbnailUrl", song.thumbnailUrl)
            startActivity(i)
        }

        downloadBTN.visibility = View.VISIBLE
        downloadBTN.setOnClickListener {
            // For example, an item with isVideo false is saved as "<timestamp>.mp3".
            extension = if (!isVideo) ".mp3" else ".mp4"

            if (song.urlSong.isNotEmpty() && song.urlSong != null) {
                val link = song.urlSong
                downloadFile(link)
                // Hidden while the download runs; onDownloadComplete shows it again.
                playBTN.visibility = View.GONE
            } else {
                playBTN.visibility = View.VISIBLE
                showMessage(resources.getString(R.string.msg_canNotFetched))
            }
        }


        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // try to remove tittle bar
        try {
            // requestFeature must come before the dialog gets content; if it throws, the error is
            // swallowed and the dialog keeps its title bar.
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        } catch (e: Exception) {
            e.message
        }

        // A tap outside the dialog does not close it, so the cancel button is the usual way out.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /*Permissions*/

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 111, the one requestStoragePermission uses, is passed to the base
        // class; results for other codes are ignored.
        if (requestCode == 111) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun requestStoragePermission() {
        if (!hasStoragePermission()) EasyPermissions.requestPermissions(this, resources.getString(R.string.storage_permission), 111, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun hasStoragePermission(): Boolean {
        return EasyPermissions.hasPermissions(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /*Download*/

    fun downloadFile(link: String) {

        // Hidden at once so a second tap cannot start another download while this one runs; only
        // onDownloadFailed, or a missing permission, shows it again.
        downloadBTN.visibility = View.GONE

        if (hasStoragePermission()) {

            val uri = Uri.parse(link)
            // The folder name comes from a string resource and sits at the root of external
            // storage.
            val dir = File(Environment.getExternalStorageDirectory(), resources.getString(R.string.folderName))

            if (!dir.exists())
                dir.mkdirs()

            // The file name is the current time in milliseconds plus the extension, e.g.
            // "<dir>/12345.mp4", so two downloads get different names unless they start in the
            // same millisecond.
            downloadUri = Uri.parse("${dir.path}/" + System.currentTimeMillis() + extension)
            downloader = ThinDownloadManager()
            // Captured here, while the fragment is still attached, because the completion callback
            // may run after the dialog is gone.
            appContext = context!!.applicationContext

            val downloadRequest = DownloadRequest(uri)
            downloadRequest.setRetryPolicy(DefaultRetryPolicy())
            downloadRequest.setDestinationURI(downloadUri)
            downloadRequest.setPriority(DownloadRequest.Priority.HIGH)
            downloadRequest.setDownloadListener(object : DownloadStatusListener {
                override fun onProgress(downloadId: Int, totalBytes: Long, downloadedBytes: Long, progress: Int) {
                    // progress is the value reported by the manager; the view is shown on the
                    // first callback.
                    circleProgress!!.setProgress(progress)
                    circleProgress!!.visibility = View.VISIBLE
                }

                override fun onDownloadComplete(downloadId: Int) {
                    circleProgress!!.visibility = View.GONE
                    playBTN.visibility = View.VISIBLE
                    downloadBTN.visibility = View.GONE

                    // The manager's threads end with its download.
                    downloader?.release()
                    //Show ad
                    AdManager.showInterstitial()
                    DownloadState.setDownloadComplete(true)

                    // downloadUri was parsed from a plain path with no scheme, so toString gives
                    // that path back for File.
                    scanMedia(downloadUri.toString())
                }

                override fun onDownloadFailed(downloadId: Int, errorCode: Int, errorMessage: String?) {
                    downloader?.release()
                    // Brings the button back so the user can try again; the play button stays
                    // hidden.
                    downloadBTN.visibility = View.VISIBLE
                }
            })
            // Queues the request; from here on only the listener updates the UI.
            downloader!!.add(downloadRequest)
        } else {
            // The download is not restarted once permission is granted; the user must tap the
            // button again.
            downloadBTN.visibility = View.VISIBLE
            requestStoragePermission()
        }
    }

    /*Common*/

    fun showMessage(s: String?) {
        val activity = activity!!
        val rootView = activity.findViewById<View>(android.R.id.content)
        // The Snackbar is attached to the host activity's content view, not to the dialog, and the
        // non-null assertion throws if s is null.
        Snackbar.make(rootView, s!!, Snackbar.LENGTH_LONG).show()
    }

    private fun scanMedia(path: String) {
        val file = File(path)
        // Uri.fromFile yields a file: URI, which the scan broadcast takes as its data.
        val uri = Uri.fromFile(file)
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        appContext!!.sendBroadcast(scanFileIntent)
    }

    /*Destroy*/

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs each time the view is torn down; when cache is null the call does nothing.
        clearCache()
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog as wide as the screen and only as tall as its content; the window
        // exists only once the dialog has been created.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        if (dialog != null) {
            try {
                // Applies the same layout again on resume; a null dialog is skipped and any
                // exception is swallowed.
                dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            } catch (e: Exception) { e.message }
        }
    }

    fun clearCache() {
        cache?.clear()
    }
}
