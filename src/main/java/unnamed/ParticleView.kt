/*
 * Animates particle systems frame by frame, drawing each one and then scheduling the next frame
 * for as long as any system remains. For every system whose start time has passed, each frame
 * moves its emitter's timers forward and applies gravity and velocity to its particles. It then
 * fades, spins and draws each visible particle. A system is removed once it has no particles left
 * and is either finished or inactive, and the listener is told how many systems remain.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.view.View
import kotlin.math.abs

class ParticleView(context: Context) : View(context) {

    val activeSystems: MutableList<ParticleSystem> = ArrayList()
    private val clock = FrameClock()

    var onParticleSystemUpdateListener: ParticleSystemListener? = null

    init {
        // A value of -1 means there is no previous frame, so the first frame after a start or a
        // full stop gets a delta of zero.
        clock.lastTime = -1
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (clock.lastTime == -1L) clock.lastTime = System.nanoTime()
        val currentTime = System.nanoTime()
        // Nanoseconds become milliseconds, then seconds: a gap of 16,666,667 ns gives 16.67 ms and
        // a delta of about 0.0167 s.
        val elapsedTime = (currentTime - clock.lastTime) / 1e6f
        clock.lastTime = currentTime
        val delta = elapsedTime / 1e3f

        // The loop walks backwards so that removeAt(i) does not shift the systems still to be
        // visited.
        var i = activeSystems.size - 1
        while (i >= 0) {
            val system = activeSystems[i]
            val renderSystem = system.renderSystem
            val startTime = renderSystem.startTime
            val elapsed = System.currentTimeMillis() - startTime
            val particles = renderSystem.particles
            // A system whose start time lies in the future is neither updated nor drawn yet.
            if (elapsed >= 0) {
                if (renderSystem.active) {
                    val emitter = renderSystem.emitter
                    emitter.elapsed += delta
                    // Emission stops once totalTime reaches 5000 ms.
                    if (emitter.elapsed >= emitter.interval && !(emitter.totalTime >= 5000f)) {
                        // With interval 0.01 and elapsed 0.035, count is 3, and the modulo carries
                        // the leftover 0.005 into the next frame.
                        val count = (emitter.elapsed / emitter.interval).toInt()
                        for (k in 1..count) {
                            emitter.emitCount++
                            emitter.callback?.invoke()
                        }
                        emitter.elapsed %= emitter.interval
                    }
                    // Because delta is in seconds, multiplying by 1e3 keeps totalTime in
                    // milliseconds.
                    emitter.totalTime += delta * 1e3f
                }
                var j = particles.size - 1
                while (j >= 0) {
                    val particle = particles[j]
                    val force = particle.force
                    // Gravity is divided by mass, so a particle of mass 2 gets half the pull.
                    force.addScaled(renderSystem.gravity, 1f / particle.mass)
                    val size = particle.size
                    val position = particle.position
                    val velocity = particle.velocity
                    val speed = particle.speed
                    force.y.let {
                        velocity.x += force.x
                        velocity.y += it
                    }
                    // The force is used up once it has moved the velocity, so each frame adds
                    // gravity afresh instead of piling it up.
                    force.x = 0f
                    force.y = 0f
                    position.addScaled(
                        velocity,
                        delta * speed * particle.scale
                    )
                    if (particle.lifetime <= 0) {
                        val fades = particle.fades
                        if (fades) {
                            // The step is truncated to an int, so with speed 1 and delta 0.0167 it
                            // comes to 0 and the alpha does not change that frame.
                            val factor = (5 * delta * speed).toInt()
                            var remainder = particle.alpha - factor
                            if (remainder < 0) remainder = 0
                            particle.alpha = remainder
                        } else {
                            particle.alpha = 0
                        }
                    } else {
                        // Lifetime counts down in whole milliseconds.
                        particle.lifetime -= (1e3f * delta).toLong()
                    }
                    val currentRotation = particle.rotationSpeed * delta * speed
                    particle.rotation += currentRotation
                    if (particle.rotation >= 360) particle.rotation = 0f
                    particle.phase -= currentRotation
                    // Phase wraps back to size, which makes the scaleX below go from 1 to 0 and
                    // back to 1; when phase equals size/2, scaleX is 0.
                    if (particle.phase < 0) particle.phase = size
                    val paint = particle.paint
                    when {
                        // A particle below the bottom edge gets its lifetime set to zero, so from
                        // the next frame it fades or disappears.
                        position.y > canvas.height -> {
                            particle.lifetime = 0
                        }
                        position.x > canvas.width || position.x + size < 0 ||
                                position.y + size < 0 -> {
                            //Hidden, not dead.
                        }
                        else -> {
                            // Alpha fills the top byte, and only the RGB part of the particle's
                            // color is kept.
                            paint.color = (particle.alpha shl 24) or (particle.color and 0x00ffffff)
                            val scaleX = 2 * abs(particle.phase / size - 0.5f)
                            val dx = scaleX * size / 2
                            // Restoring to this count stops one particle's translate, rotate and
                            // scale from carrying over to the next particle.
                            val save = canvas.save()
                            canvas.translate(position.x - dx, position.y)
                            canvas.rotate(particle.rotation, dx, size / 2)
                            canvas.scale(scaleX, 1f)
                            particle.drawer.draw(canvas, paint, size)
                            canvas.restoreToCount(save)
                        }
                    }
                    j--
                }
                particles.j(ParticleOrder.comparator)
            }
            if (
                renderSystem.emitter.totalTime >= 5000f && particles.size == 0 ||
                !renderSystem.active && particles.size == 0
            ) {
                activeSystems.removeAt(i)
                onParticleSystemUpdateListener?.onParticleSystemEnded(
                    this,
                    system,
                    activeSystems.size
                )
            }
            i--
        }
        // invalidate asks for another frame while any system is left; otherwise the clock is reset
        // so the next start does not jump ahead.
        if (activeSystems.size != 0) invalidate() else clock.lastTime = -1
    }
}
