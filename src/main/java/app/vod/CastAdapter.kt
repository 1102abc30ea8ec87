package app.vod

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telsara.app.R
import com.telsara.app.providers.ActorData

/** The details screen's cast row: one item_cast per actor, with photo, name and role. */
class CastAdapter(private val cast: List<ActorData>) : RecyclerView.Adapter<ActorViewHolder>() {
    override fun getItemCount(): Int = cast.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder =
        ActorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cast, parent, false))

    override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
        val member = cast[position]
        holder.actorName.text = member.actor.name
        holder.actorRole.text = member.roleString ?: ""
        Glide.with(holder.actorImage).load(member.actor.image).into(holder.actorImage)
    }
}
