/*
 * Binds a mutable list of albums to RecyclerView rows that show the name, date and slide count.
 * Each row also has an accessory icon whose meaning depends on editMode. Row taps are forwarded
 * through onItemClicked. getItemCount caps the rows at two unless subscribed is true, so only the
 * first positions of the list are ever bound. The flags are plain properties, so changes to them
 * appear only after the adapter is notified.
 */
package com.mivavel.pdj.photodj.ui.albums

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivavel.pdj.photodj.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min

class AlbumAdapter(private val albums: MutableList<Album>) :
    RecyclerView.Adapter<AlbumAdapter.ViewHolder>() {

    /**
     * When true, every row shows a forward arrow; when false, only selected albums show a check
     * mark.
     */
    var editMode: Boolean = false
    var subscribed: Boolean = false
    var onItemClicked: ((Album) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val detailsLabel: TextView = view.findViewById(R.id.detailsLabel)
        val accessoryImageView: ImageView = view.findViewById(R.id.accessoryImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_album, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val album = albums[position]
        // The date here is always dd/MM/yyyy, unlike Album.formattedDate, which follows the
        // locale's short style.
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateFormatted = formatter.format(album.dateCreated)

        holder.nameLabel.text = album.name
        holder.detailsLabel.text = "$dateFormatted - ${album.slides.size} slides"

        // Click listener
        holder.itemView.setOnClickListener {
            // The listener is replaced on every bind, so a recycled holder reports the album for
            // its current position.
            onItemClicked?.invoke(album)
        }
        // Accessory image logic
        var iconId = -1
        if (editMode) {
            iconId = R.drawable.baseline_arrow_forward_ios_24
        } else {
            if (album.selected) {
                iconId = R.drawable.baseline_check_24
            }
        }

        if (iconId > 0) {
            holder.accessoryImageView.setImageResource(iconId)
            holder.accessoryImageView.visibility = View.VISIBLE
        } else {
            // INVISIBLE, rather than GONE, keeps the icon's layout space in the row.
            holder.accessoryImageView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        // Example: five albums give 5 rows when subscribed and 2 rows when not; a single album
        // gives 1 row either way.
        return if (subscribed) {
            albums.size
        } else {
            min(2, albums.size)
        }
    }
}
