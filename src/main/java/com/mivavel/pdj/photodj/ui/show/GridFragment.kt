/*
 * Shows a photo grid for picking images and keeps the chosen paths in the list taken from
 * PickPhotoHelper.selectImages. Taps on grid items toggle their selection, enforce the size limit
 * from GlobalData.model and post PickImageEvent so other listeners can refresh. The grid is
 * rebuilt for a directory when a PickFinishEvent arrives, and single items are resynced when a
 * PickPreviewEvent arrives. EventBus delivery runs from onViewCreated to onDestroyView, and the
 * adapter exists only once initView has found a model.
 */
package com.mivavel.pdj.photodj.ui.show

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.ui.BaseFragment
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.CameraViewHolder
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.GridImageViewHolder
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.SpaceItemDecoration
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickImageEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickPreviewEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.extensions.string
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.GridImage
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickUtils
import com.mellarix.eventbus.EventBus
import com.mellarix.eventbus.Subscriber
import com.mellarix.eventbus.ThreadMode
import com.mellarix.library.MoreAdapter
import com.mellarix.library.action.MoreClickListener
import com.mellarix.library.link.RegisterItem
import timber.log.Timber
import java.io.Serializable

/**
 * As the pick photo grid fragment
 */
class GridFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    lateinit var adapter: MoreAdapter

    private val manager: RequestManager by lazy { Glide.with(requireActivity().applicationContext) }
    val selectImages = PickPhotoHelper.selectImages

    private val selectListener = object : MoreClickListener {
        override fun onItemClick(view: View, position: Int) {
            val mPickModel = GlobalData.model
            if (mPickModel == null) return
            // The selection test reads the GridImage stored in the tapped view's tag, while the
            // item that gets changed is the one the adapter holds at this position.
            val mGridImage = view.tag as GridImage
            val mImage = adapter.getData(position) as GridImage

            if (mGridImage.select) {
                removeImage(mImage, position)
            } else {
                // 多选扩展 如果选中的数量大于设置的扩展数量 禁止选择
                if (selectImages.size >= mPickModel.pickPhotoSize) {
                    val mSize = String.format(string(requireActivity(), R.string.pick_photo_size_limit), mPickModel.pickPhotoSize.toString())
                    Toast.makeText(activity, mSize, Toast.LENGTH_SHORT).show()
                    return
                }
                addImage(mImage, position)
                // 单选 && 点击后直接选择
                if (mPickModel.isClickSelectable && mPickModel.pickPhotoSize == 1) {
                    // In single-pick mode the one tap both selects the image and returns the
                    // result, finishing the activity.
                    add()
                }
            }
        }

    }

    private var scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A scroll step that moves more than SCROLL_THRESHOLD pixels vertically pauses Glide
            // loads, and a slower step resumes them.
            if (Math.abs(dy) > PickConfig.SCROLL_THRESHOLD) {
                manager.pauseRequests()
            } else {
                manager.resumeRequests()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Resuming on idle keeps requests from staying paused when a fling's last step was
            // still above the threshold.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                manager.resumeRequests()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recyclerView)
        // Registering here and unregistering in onDestroyView ties event handling to the lifetime
        // of the view that the handlers update.
        EventBus.register(this)
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.unRegister(this)
    }

    private fun initView() {
        // With no model the method returns early, so the adapter is never created and event
        // handlers must allow for that.
        val mPickModel = GlobalData.model ?: return

        // The spacing is ITEM_SPACE converted from dp to pixels, and it is given the span count so
        // it matches the grid's columns.
        recyclerView.addItemDecoration(SpaceItemDecoration(
                PickUtils.getInstance(requireActivity().applicationContext).dp2px(PickConfig.ITEM_SPACE), mPickModel.spanCount))

        recyclerView.layoutManager = GridLayoutManager(activity, mPickModel.spanCount)

        recyclerView.addOnScrollListener(scrollListener)

        adapter = MoreAdapter()
        // Only grid items get selectListener; camera entries are registered with no click
        // listener.
        adapter.register(RegisterItem(R.layout.pick_item_grid_layout,GridImageViewHolder::class.java,selectListener))
        adapter.register(RegisterItem(R.layout.pick_item_camera_layout,CameraViewHolder::class.java))
        adapter.attachTo(recyclerView)

    }

    /**
     * 添加图片
     */
    private fun addImage(image: GridImage, position: Int) {
        image.select = true
        Timber.d("selectImages.add=>"+image.path)
        selectImages.add(image.path)
        adapter.notifyItemChanged(position, image)
        EventBus.post(PickImageEvent())
    }

    /**
     * 移除图片
     */
    private fun removeImage(image: GridImage, position: Int) {
        image.select = false
        selectImages.remove(image.path)
        adapter.notifyItemChanged(position, image)
        EventBus.post(PickImageEvent())
    }


    /**
     * 清除所有图片的选中状态
     */
    fun deselectAllImages(callback: (msg: String) -> Unit) {
        doAsync {
            // Each flag is cleared off the main thread, while each redraw is posted to the UI
            // thread with its own index.
            for (i in 0 until adapter.list.size) {
                // the camera entry is not a GridImage
                val image = adapter.getData(i) as? GridImage ?: continue
                image.select = false
                uiThread {
                    adapter.notifyItemChanged(i, image)
                }
            }
            // The shared list is cleared and the callback runs only after the loop has queued
            // every redraw.
            uiThread {
                selectImages.clear()
                EventBus.post(PickImageEvent())
                callback("ok")
            }
        }
    }

    private fun add() {
        // An empty selection returns nothing. Otherwise the paths go back under
        // INTENT_IMG_LIST_SELECT with result code PICK_PHOTO_DATA.
        if (selectImages.isEmpty()) return
        val intent = Intent()
        intent.putExtra(PickConfig.INTENT_IMG_LIST_SELECT, selectImages as Serializable)
        requireActivity().setResult(PickConfig.PICK_PHOTO_DATA, intent)
        requireActivity().finish()
    }


    @Subscriber(mode = ThreadMode.MAIN)
    private fun images(event: PickFinishEvent) {
        Timber.d("images:test")
        // Without a model initView set no adapter, so there is no grid to rebuild.
        if (!::adapter.isInitialized) return
        // The grid is rebuilt from scratch. The "camera" entry comes first when isShowCamera is
        // set, then there is one GridImage per path in the directory, already marked selected if
        // selectImages holds its path.
        adapter.removeAllData()
        val mPickModel = GlobalData.model
        if (mPickModel != null) {
            if (mPickModel.isShowCamera) adapter.loadData("camera")
        }
        // If the group, its map or the directory entry is missing, the grid keeps only the camera
        // entry or stays empty.
        val list = PickPhotoHelper.groupImage?.mGroupMap?.get(event.dirName)
        if (list != null) {
            Timber.d("images:dirName"+event.dirName)

            for (path in list) adapter.loadData(GridImage(path, selectImages.contains(path), event.dirName))
        }
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "switch")
    private fun switch(event: PickFinishEvent) {
        images(event)
    }

    @Subscriber
    private fun select(event: PickPreviewEvent) {
        for (any in adapter.list) {
            if (any is GridImage) {
                if (any.path == event.path) {
                    // The flag is recomputed from selectImages rather than toggled, so the grid
                    // follows whatever change the preview made. indexOf gives the position to
                    // redraw.
                    any.select = selectImages.contains(event.path)
                    adapter.notifyItemChanged(adapter.list.indexOf(any), any)
                }
            }
        }
        EventBus.post(PickImageEvent())
    }

}
