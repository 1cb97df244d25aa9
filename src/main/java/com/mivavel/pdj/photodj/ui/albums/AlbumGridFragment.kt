/*
 * Shows an album's slides as a four-column grid where the user can reorder slides by dragging,
 * select them, add picked images, and then save or delete the album. setupRecyclerView fills the
 * adapter from album.slides. Each later edit (adding picks, deleting selected) changes
 * album.slides first and then rebuilds the adapter list from it, so the grid always mirrors that
 * list. Selection lives in selectImages as paths, toggled by the item click listener. album must
 * be assigned before the view is created, because onCreateView reads it.
 */
package com.mivavel.pdj.photodj.ui.albums

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.ui.BaseFragment
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.CameraViewHolder
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.GridImageViewHolder
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.SpaceItemDecoration
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GridImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickUtils
import com.mellarix.library.MoreAdapter
import com.mellarix.library.action.MoreClickListener
import com.mellarix.library.link.RegisterItem
import java.util.Collections
import kotlin.math.abs
import timber.log.Timber

class AlbumGridFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var albumNameEditText: EditText
    private lateinit var moreOptionsButton: ImageButton
    private lateinit var buttonClose: Button
    private lateinit var buttonAdd: Button
    private lateinit var adapter: MoreAdapter
    /**
     * Lateinit and read during onCreateView, so assigning it after the view is inflated is too
     * late and access throws UninitializedPropertyAccessException.
     */
    lateinit var album: Album
    /**
     * Paths of the currently selected tiles, compared with Slide.localId when deleting the
     * selection.
     */
    private val selectImages: MutableList<String> = mutableListOf()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment starts. Each returned Uri is copied to a file through FileUtil.from and appended as
     * a new slide. The grid is then rebuilt from album.slides. An empty pick skips the loop but
     * still rebuilds the grid.
     */
    private val pickImagesResultLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (activity != null && requireActivity().applicationContext != null) {
            for (uri in uris) {
                val file=FileUtil.from(requireContext(),uri)
                Timber.d( "takePersistableUriPermission1=>"+ file.path)
                album.slides.add(Slide(file.path))
            }
            // Rebuilt tiles are all created unselected, so old selected paths would no longer
            // match what the grid shows.
            selectImages.clear()
            adapter.list.clear()
            for (slide in album.slides) {
                adapter.loadData(GridImage(slide.localId,false,"albums"))
            }
            adapter.notifyDataSetChanged()
        }
    }
    /**
     * Ignores taps while GlobalData.model is null. Otherwise it flips the tile's selection.
     */
    private val selectListener = object : MoreClickListener {
        override fun onItemClick(view: View, position: Int) {
            if (GlobalData.model == null) return
            // Whether to select or deselect is read from the tapped view's tag. The change itself
            // is applied to the adapter's item at that position.
            val data = view.tag as GridImage
            val image = adapter.getData(position) as GridImage
            if (data.select) {
                removeImage(image, position)
            } else {
                addImage(image, position)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_album_grid, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)
        albumNameEditText = view.findViewById(R.id.albumNameEditText)
        moreOptionsButton = view.findViewById(R.id.moreOptionsButton)
        buttonClose = view.findViewById(R.id.buttonClose)
        buttonAdd = view.findViewById(R.id.buttonAdd)
        setupRecyclerView()

        return view
    }

    override fun onStart() {
        super.onStart()
        hideOrShowToolbar(shown = false)
    }

    private fun setupRecyclerView() {

        albumNameEditText.setText(album.name)

        // First access to the lazy Glide manager. Glide clears its loads when it stops.
        manager.clearOnStop()
        // Item spacing in pixels. The 4 passed below matches the grid's span count.
        val space = PickUtils.getInstance(requireActivity().applicationContext).dp2px(PickConfig.ITEM_SPACE)

        recyclerView.addItemDecoration(SpaceItemDecoration(space, 4))
        recyclerView.layoutManager = GridLayoutManager(activity, 4)
        recyclerView.addOnScrollListener(scrollListener)


        adapter = MoreAdapter()
        adapter.register(RegisterItem(R.layout.pick_item_grid_layout, GridImageViewHolder::class.java, selectListener))
        adapter.register(RegisterItem(R.layout.pick_item_camera_layout, CameraViewHolder::class.java))

        adapter.attachTo(recyclerView)

        val callback: ItemTouchHelper.Callback = ItemMoveCallback(adapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        for (slide in album.slides) {
            adapter.loadData(GridImage(slide.localId,false,"albums"))
        }

        // Keep the album's slide order in sync with drag-and-drop reordering
        adapter.setItemMoveCallback(object: ItemMoveCallbackListener{
            override fun onRowMove(fromPosition: Int, toPosition: Int) {
                // Adapter positions index album.slides directly, because the adapter holds one
                // item per slide in the same order. For example, moving 0 to 1 turns slides
                // [A,B,C] into [B,A,C].
                Collections.swap(album.slides, fromPosition, toPosition)
            }

            override fun onDragFinished() {
            }
        })

        moreOptionsButton.setOnClickListener { view ->
           showPopupMenu(view)
        }
        buttonClose.setOnClickListener {
            // Only names longer than one character replace the old one. Typing "A" keeps the
            // previous name.
            if(albumNameEditText.text.length>1) {
                album.name = albumNameEditText.text.toString()
            }
            // The back stack is popped only in the save callback, so the fragment stays open until
            // the write reports back.
            FileAPI.saveTextFile(requireContext(), album) {
                parentFragmentManager.popBackStack()
            }
        }
        buttonAdd.setOnClickListener {
            // The MIME filter limits the system picker to images. Results arrive in
            // pickImagesResultLauncher.
            pickImagesResultLauncher.launch("image/*")
        }
    }


    private val dataObserver = object :
        RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
        }
    }
    private fun addImage(image: GridImage, position: Int) {
        image.select = true
        selectImages.add(image.path)
        // Passing the image as the payload lets the holder do a partial rebind of just this tile.
        adapter.notifyItemChanged(position, image)
    }

    private fun removeImage(image: GridImage, position: Int) {
        image.select = false
        selectImages.remove(image.path)
        adapter.notifyItemChanged(position, image)
    }

    private fun showPopupMenu(view: View) {
        val popupMenu = PopupMenu(requireContext(), view)
        popupMenu.menuInflater.inflate(R.menu.delete_menu, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.delete_album -> {
                   // Leaves the screen only after the delete callback runs, and the menu event
                   // counts as handled at once.
                   FileAPI.deleteFile(requireContext(),album){
                       parentFragmentManager.popBackStack()
                   }
                    true
                }
                R.id.delete_selected -> {
                    // removeIf drops every slide whose localId equals the path. If one image was
                    // added twice, both copies go.
                    for (selectImage in selectImages) {
                        album.slides.removeIf { it.localId == selectImage }
                    }
                    selectImages.clear()
                    adapter.list.clear()
                    for (slide in album.slides) {
                        adapter.loadData(GridImage(slide.localId,false,"albums"))
                    }
                    adapter.notifyDataSetChanged()
                    true
                }
                else -> false
            }
        }
        popupMenu.show()
    }

    /**
     * Built from the application context, so its lifetime is not bound to this fragment. It is
     * shared by the scroll listener.
     */
    private val manager: RequestManager by lazy {
        Glide.with(
            requireActivity().applicationContext
        )
    }

    // Pauses image loading while scrolling fast
    private var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            // Uses the absolute value so that fast scrolling up or down both pause loads. Slower
            // scroll steps resume them.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (abs(dy) > PickConfig.SCROLL_THRESHOLD) {
                    manager.pauseRequests()
                } else {
                    manager.resumeRequests()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Resumes loading once scrolling stops, in case the last onScrolled step left
                // requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    manager.resumeRequests()
                }
            }
        }
}
