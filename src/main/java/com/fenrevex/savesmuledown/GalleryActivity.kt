/*
 * Lists the files of one folder on external storage and shows them in a three-column grid. A tap
 * opens VideoPlayerActivity with the file's path. A long press stores the position in index and
 * opens the context menu. The menu then shares or deletes the entry at that position. images and
 * index are the shared state: the adapter draws from images, and onContextItemSelected depends on
 * a long press having set index first.
 */
package com.fenrevex.savesmuledown

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevex.savesmuledown.model2.LinkParcel
import com.fenrevex.savesmuledown.ui.GalleryAdapter
import com.fenrevex.savesmuledown.utils.AdManager
import com.fenrevex.savesmuledown.utils.BottomSpaceDecoration
import com.fenrevex.savesmuledown.utils.NetworkUtils
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import pub.devrel.easypermissions.EasyPermissions
import java.io.File

class GalleryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GalleryAdapter
    /**
     * Position of the last long-pressed grid cell, written by onItemLongClick and read by
     * onContextItemSelected; it stays 0 until the first long press.
     */
    private var index = 0
    lateinit var adView: AdView
    /**
     * Stays null until loadImages runs, so without the storage permission the adapter is built
     * with null.
     */
    private var images: ArrayList<LinkParcel>? = null

    /**
     * Deletes first, so the scan that follows finds the file gone and the media index drops it.
     * Returns whether the file was deleted.
     */
    private fun deleteMediaFile(path: String): Boolean {
        val deleted = File(path).delete()
        scanMediaFile(path)
        return deleted
    }

    private fun scanMediaFile(path: String) {
        val f = File(path)
        val contentUri: Uri = Uri.fromFile(f)
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
        sendBroadcast(scanIntent)
    }

    /**
     * Requests READ_EXTERNAL_STORAGE under request code 111, only when it is not already held.
     */
    private fun requestStoragePermission() {
        if (!hasStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.storage_permission),
                111,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        } else TODO("VERSION.SDK_INT < JELLY_BEAN")
    }

    /**
     * Starts a fresh list, then adds one LinkParcel(name, absolutePath) per entry of the folder,
     * in the order listFiles returns them. If the folder is missing, listFiles gives null and the
     * !! throws. The catch absorbs that, which leaves the list empty.
     */
    private fun loadImages() {
        images = ArrayList()
        val path: String =
            Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.folderName)
        val directory = File(path)
        try {
            if (directory.listFiles()!!.isNotEmpty()) {
                for (file in directory.listFiles()!!) {
                    images!!.add(LinkParcel(file.name, file.absolutePath))
                }
            } else {
                // An existing but empty folder gets both a snackbar and a toast; a missing folder
                // gets neither.
                Snackbar.make(
                    window.decorView.rootView,
                    resources.getString(R.string.no_videos),
                    Snackbar.LENGTH_LONG
                ).show()
                Toast.makeText(this, resources.getString(R.string.no_videos), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
        }
    }

    fun shareFile(desPath: File) {
        try {
            // Wraps the file in a content URI from the app's FileProvider authority, so the
            // receiving app never sees a raw file path.
            val contentUri: Uri = FileProvider.getUriForFile(
                this,
                "com.fenrevex.savesmuledown.provider",
                desPath
            )
            val shareIntent: Intent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "*/*"
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(shareIntent)
        } catch (e: Exception) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Both actions act on images[index]. For delete with [a, b, c] and index 1, b is removed
     * first, which gives [a, c]; if the file cannot be deleted, b goes back at 1, which gives [a,
     * b, c] again.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title === resources.getString(R.string.share)) {
            val r = images!![index]
            shareFile(File(r.getUrl()))
        } else if (item.title === resources.getString(R.string.delete)) {
            val r = images!![index]
            images!!.remove(r)
            val myPath = r.getUrl()
            // A file that stays on disk keeps its entry.
            if (!deleteMediaFile(myPath)) images!!.add(index, r)
            // Redraws the grid from the changed list.
            adapter.notifyDataSetChanged()
            if (images!!.size == 0) {
                Snackbar.make(
                    window.decorView.rootView, resources.getString(R.string.no_videos),
                    Snackbar.LENGTH_LONG
                ).show()
                Toast.makeText(this, resources.getString(R.string.no_videos), Toast.LENGTH_LONG).show()
            }
        } else {
            // Unhandled items return false so other handlers can process them.
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        adView = findViewById(R.id.adView)
        AdManager.loadBanner(this, adView)

        // The banner is requested either way but is only shown while a network is available.
        if (NetworkUtils.isOnline(this)) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.nav_myGallery)

        // Loads only when the permission is already held; otherwise images stays null when the
        // adapter below is created.
        requestStoragePermission()
        if (hasStoragePermission()) {
            loadImages()
        } else requestStoragePermission()

        recyclerView = findViewById(R.id.recycler_view)
        adapter = GalleryAdapter(this, images)

        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(this, 3)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(BottomSpaceDecoration(spacing = 0))

        // The touch listener turns taps and long presses on grid cells into the two callbacks
        // below.
        recyclerView.addOnItemTouchListener(
            GalleryAdapter.GalleryTouchListener(applicationContext, recyclerView,
                object : GalleryAdapter.GalleryClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        try {
                            if (images == null) {
                                return
                            }
                            // position is an adapter index into images.
                            val entry = images!![position]
                            val intent = Intent(this@GalleryActivity, VideoPlayerActivity::class.java)
                            intent.putExtra("uri", entry.getUrl())
                            intent.putExtra(
                                "thumbnailUrl",
                                "https://lh3.googleusercontent.com/aGYPBcH1fzLEXbTkRGunLz1CaTMX9lehJxqUudE9bNBaUN7qq-Mf2Y7nXWKgNBTvCG4=s180"
                            )
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }

                    override fun onItemLongClick(view: View, position: Int) {
                        index = position
                    }
                }))
        // Lets a long press on the grid open the context menu that onContextItemSelected handles.
        registerForContextMenu(recyclerView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 112 is passed to EasyPermissions; other results are ignored.
        if (requestCode == 112) EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
