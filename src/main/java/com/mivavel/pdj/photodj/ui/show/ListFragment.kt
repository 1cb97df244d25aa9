/*
 * Shows a vertical list in a RecyclerView through a MoreAdapter whose single registered item type
 * uses DirImageViewHolder. Each PickFinishEvent from the event bus refills the list with the
 * directory name held in PickPhotoHelper.dirImage. Bus registration in onViewCreated is paired
 * with unregistration in onDestroyView. If GlobalData.model is null, no adapter is built, and
 * later events are ignored.
 */
package com.mivavel.pdj.photodj.ui.show

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.widgets.pickphotoview.adapter.DirImageViewHolder
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import com.mellarix.eventbus.EventBus
import com.mellarix.eventbus.Subscriber
import com.mellarix.eventbus.ThreadMode
import com.mellarix.library.MoreAdapter
import com.mellarix.library.link.RegisterItem

class ListFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MoreAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        println("ListFragment onViewCreated${System.currentTimeMillis()}")
        // The bus is registered before initView, so an event can reach images while the adapter is
        // still unset; the isInitialized guard there covers that case.
        EventBus.register(this)
        recyclerView = view.findViewById(R.id.recyclerView)
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in onViewCreated, giving one registration per view
        // lifetime.
        EventBus.unRegister(this)
    }

    private fun initView() {
        // Returning early leaves both the adapter and the layout manager unset.
        if (GlobalData.model == null) {
            return
        }
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = MoreAdapter()
        adapter.register(
            RegisterItem(
                R.layout.pick_item_list_layout,
                DirImageViewHolder::class.java
            )
        )
        adapter.attachTo(recyclerView)

    }

    /**
     * Called on the main thread. Every event first clears all rows. When dirImage is null, the
     * list stays empty.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    private fun images(finishEvent: PickFinishEvent) {
        // Without a model initView set no adapter, so there is no list to refresh.
        if (!::adapter.isInitialized) return
        val dirImage = PickPhotoHelper.dirImage
        adapter.removeAllData()
        if (dirImage != null) {
            adapter.loadData(dirImage.dirName)
        }
    }

}
