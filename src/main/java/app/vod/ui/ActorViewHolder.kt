/*
 * Holds the image and two text views of one actor list row, looked up once when the holder is
 * created so binding can reuse them.
 */
package app.vod.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsara.app.R

class ActorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val actorImage: ImageView = itemView.findViewById(R.id.img_actor)
    val actorName: TextView = itemView.findViewById(R.id.tv_actor_name)
    val actorRole: TextView = itemView.findViewById(R.id.tv_actor_role)
}
