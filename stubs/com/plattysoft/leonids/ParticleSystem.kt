// Stand-in for the Leonids particle library, which no registry here serves. It renders no
// particles: a one-shot burst shows the particle drawable once over the emitter for its time to
// live.
package com.plattysoft.leonids

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class ParticleSystem(
    private val activity: Activity,
    maxParticles: Int,
    private val drawableResId: Int,
    private val timeToLive: Long
) {
    fun setSpeedRange(speedMin: Float, speedMax: Float): ParticleSystem = this

    fun oneShot(emitter: View, numParticles: Int) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val particle = ImageView(activity)
        particle.setImageResource(drawableResId)
        particle.x = emitter.x + emitter.width / 2f
        particle.y = emitter.y + emitter.height / 2f
        content.addView(particle, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        content.postDelayed({ content.removeView(particle) }, timeToLive)
    }
}
