/*
 * Filters events named with prefix and a dot down to a single job and forwards them to handle.
 * expect must be called before the job is requested, so that events arriving before start are
 * buffered. start then replays only the buffered events whose job matches, in arrival order.
 */
package app.concat.editor.api

import org.json.JSONObject

/**
 * Tracker job-подій. Приєднується ДО прийняття job-id: `expect()` перед
 * стартом, `start(job)` коли id відомий — події, що прийшли раніше,
 * буферизуються і передаються в `handle` по старті. [prefix] =
 * event-namespace (подія `"$prefix.*"`).
 */
class JobTracker(private val prefix: String, private val handle: (JSONObject) -> Unit) {

    var job: String? = null
        private set

    private var waiting = false
    private val early = ArrayList<JSONObject>()

    /** Чекаємо старту нової job — забути стару і буферизувати події. */
    fun expect() {
        job = null; waiting = true; early.clear()
    }

    /** Job стартувала: буферизовані події з її id — у `handle` зараз. */
    fun start(job: String) {
        this.job = job; waiting = false
        // The matching copy is taken before the buffer is cleared, so handle still receives those
        // events.
        early.filter { it.optString("job") == job }.toList().also { early.clear() }
            .forEach(handle)
    }

    /** Job відмінена/завершена — слот вільний. */
    fun stop() {
        job = null; waiting = false; early.clear()
    }

    /** Подія своєї job — у `handle`; до старту — в буфер (не більше 256). */
    fun offer(event: JSONObject) {
        val name = event.optString("event")
        if (!name.startsWith("$prefix.")) return
        val my = job
        when {
            my != null -> if (event.optString("job") == my) handle(event)
            // Events are dropped when there is no job and no wait in progress, and also once 256
            // are already buffered.
            waiting -> if (early.size < 256) early.add(event)
        }
    }
}
