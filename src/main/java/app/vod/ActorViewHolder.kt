/*
 * Holds the image, name and role views of one actor row. They are looked up once when the holder
 * is created, so binding code can set them without repeated lookups.
 */
package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ActorViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {
    val actorImage: ImageView = view.findViewById(com.telsara.app.R.id.img_actor)
    val actorName: TextView = view.findViewById(com.telsara.app.R.id.tv_actor_name)
    val actorRole: TextView = view.findViewById(com.telsara.app.R.id.tv_actor_role)
}
