/*
 * Lists saved albums newest first and lets the user either select one album to present or, in edit
 * mode, open an album's grid screen. The `albums` list is shared with the adapter and filled
 * asynchronously by the `FileAPI.getCustomFiles` callback. The edit button flips the adapter
 * between modes, and the present button stays disabled until an album is selected.
 */
package com.mivavel.pdj.photodj.ui.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.databinding.FragmentAlbumsBinding
import com.mivavel.pdj.photodj.ui.BaseFragment

class AlbumsFragment : BaseFragment() {

    private var _binding: FragmentAlbumsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!
    private val albums = mutableListOf<Album>()
    private lateinit var adapter: AlbumAdapter

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold the destroyed layout while it
        // sits on the back stack.
        _binding = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAlbumsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The adapter gets this same list instance, so later `addAll` and selection changes appear
        // after a `notifyDataSetChanged` call.
        adapter = AlbumAdapter(albums)
        binding.recyclerView.adapter = adapter
        binding.buttonPresent.isEnabled = false
        // Evaluates to false when the host is not a `MainActivity` or is detached.
        adapter.subscribed = (activity as? MainActivity)?.isSubscriptionActive == true

        adapter.onItemClicked = { album ->
            if (adapter.editMode) {
                val fragment = AlbumGridFragment()
                fragment.album = album
                val transaction = parentFragmentManager.beginTransaction()
                transaction.replace(R.id.fragmentContainer, fragment)
                transaction.addToBackStack("albums")
                transaction.commit()
                binding.buttonPresent.isEnabled = false
            } else {
                // Select one album to present
                for (other in albums) {
                    // Keeps at most one album selected at a time.
                    other.selected = false
                }
                album.selected = true
                binding.buttonPresent.isEnabled = true
                GlobalData.selectedAlbum = album
                // Refreshes every row so the previously selected album is redrawn as unselected.
                adapter.notifyDataSetChanged()
            }
        }

        // The list outlives the view, so without this, returning from the back stack would append
        // a duplicate copy of every album.
        albums.clear()
        FileAPI.getCustomFiles(requireContext()) {
            albums.addAll(it.sortedByDescending { album -> album.dateCreated })
            if (albums.isEmpty()) {
                binding.buttonEdit.isEnabled = false
                binding.emptyListTextView.visibility = View.VISIBLE
            } else {
                binding.buttonEdit.isEnabled = true
                binding.emptyListTextView.visibility = View.GONE
            }
            adapter.notifyDataSetChanged()
        }

        // Tag 100 means normal selection mode and 101 means edit mode.
        binding.buttonEdit.tag = 100
        binding.buttonEdit.setOnClickListener {
            val button = it as Button
            if (button.tag == 100) {
                button.tag = 101
                button.text = "Cancel"
                adapter.editMode = true
            } else {
                button.tag = 100
                button.text = "Edit"
                adapter.editMode = false
            }
            // Rebinds all rows so they pick up the new `editMode` value.
            adapter.notifyDataSetChanged()
        }

        binding.buttonPresent.setOnClickListener {
            (activity as? MainActivity)?.showQRCodeScanner()
        }
    }

    override fun onStart() {
        super.onStart()
        hideOrShowToolbar(true)
    }
}
