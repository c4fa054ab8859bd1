package com.zalberex.towerraiders;

import com.zalberex.towerraiders.Game.GameState;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Self-ticking timeline for game events. It keeps events sorted by time and walks them with a list
 * iterator that is dropped whenever it may be stale.
 */
public class ListTimeline extends Tickable {
    public class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event object1, Event object2) {
            return Float.compare(object1.mTime, object2.mTime);
        }
    }

    public abstract class Event {
        protected float mTime;

        public Event(float time) {
            mTime = time;
            addEvent(this);
        }

        protected abstract void Fire();
    }
    protected float mDuration;
    protected float mTimeScale;
    protected float mTimelineTime;

    boolean mDone;
    int mRepeat;
    boolean mDirtyEvents;
    List<Event> mEvents;
    ListIterator<Event> mCursor;
    Event mCursorEvent;

    public ListTimeline() {
        mTimelineTime = 0;
        mEvents = new LinkedList<Event>();
        mDone = false;
        mRepeat = 0;
        mDirtyEvents = false;
        mTimeScale = 1.0f;
    }
    /**
     * While attached, the list is sorted at once; otherwise sorting waits for play. Adding changes
     * the list structurally, so the old iterator would throw ConcurrentModificationException; that
     * is why the cursor is dropped.
     */
    public void addEvent(Event event) {
        // Events register themselves when built, so a later addEvent of the same one is a no-op.
        if (!mEvents.contains(event))
            mEvents.add(event);
        if (mParent != null) {
            Collections.sort(mEvents, new EventComparator());
            mDirtyEvents = false;
        } else {
            mDirtyEvents = true;
        }
        // Invalidate the cursor
        mCursor = null;
    }
    public void setPlayPosition(float time) {
        mTimelineTime = time;
        // Invalidate the cursor
        mCursor = null;
    }
    public float getPlayPosition() {
        return mTimelineTime;
    }
    public void setTimeScale(float timescale) {
        mTimeScale = timescale;
    }
    public float getTimeScale() {
        return mTimeScale;
    }

    /**
     * Does nothing while already attached. Otherwise it sorts pending events, attaches to the game
     * state's tickable root and restarts the cursor from the first event.
     */
    public void play(GameState state) {
        if (mParent == null) {
            if (mDirtyEvents) {
                Collections.sort(mEvents, new EventComparator());
                mDirtyEvents = false;
            }
            Attach(state.mTickableRoot);
            mCursor = null;
        }
    }

    public void pause() {
        Detach();
    }

    // Position the cursor on the current timeline event, if possible (return true if
    // at the end of the timeline)
    protected boolean positionCursorOnTimeline() {
        // Positions us on "mark", or returns if at end
        if (mCursor == null) {
            mCursor = mEvents.listIterator();
        }
        // Leaves the iterator just before the first event at or after the play position, so the
        // next next() returns it. Returns true when no such event remains.
        while (mCursor.hasNext()) {
            Event theEvent = mCursor.next();
            if (theEvent.mTime >= mTimelineTime) {
                // Set the cursor position back to last returned mCursor.next();
                if (mCursor.hasPrevious())
                    mCursor.previous();
                else
                    mCursor = null;
                return false;
            }
        }
        return true;
    }
    /**
     * Fires events strictly before position + elapsedTime in time order and leaves the iterator
     * before the first later one. Returns true once every event has fired.
     */
    protected boolean scanTimeline(float elapsedTime) {
        if (mCursor == null) {
            mCursor = mEvents.listIterator();
        }
        while (mCursor.hasNext()) {
            Event nextEvent = mCursor.next();
            if (nextEvent.mTime >= (mTimelineTime + elapsedTime)) {
                // Set the cursor position back to last returned mCursor.next();
                if (mCursor.hasPrevious())
                    mCursor.previous();
                else
                    mCursor = null;
                return false;
            } else {
                nextEvent.Fire();
            }
        }
        return true;
    }
    /**
     * A zero or negative time scale leaves nothing to consume, so the tick does nothing.
     */
    @Override
    protected void Tick(float elapsedTime) {
        // run timeline from current->+time, if found stop playing, otherwise increment
        // time.
        // If got to end of timeline, trigger events remaining without dt increment,
        // setup for repeat if required and repeat
        float timeLeftToConsume = elapsedTime * mTimeScale;
        // Timeline "curPos" starts at 0
        // Find the timeline delta. If 0, don't process timeline.
        while (timeLeftToConsume > 0) {
            // If timeline pos at an event position
            if (positionCursorOnTimeline() == true) {
                // If not looping, increment curPos and stop (set state to STOPPED)
                if (mRepeat == 0) {
                    // Consume all of timeLeftToConsume before, stopping
                    mTimelineTime += timeLeftToConsume;
                    mDone = true;
                    // Detaching stops further ticks; the position is left past the end and mDone
                    // stays set.
                    pause();
                    break;
                } else {
                    // Consume only what is needed to reach the end of the timeline as
                    // that is where we repeat from.
                    float maxTimeLeftToConsume = mDuration - mTimelineTime;
                    // Splits a step that passes mDuration. With duration 2, position 1.5 and a
                    // step of 1.0, 0.5 is used, time rewinds to 0 and the other 0.5 carries into
                    // the next pass.
                    if (timeLeftToConsume > maxTimeLeftToConsume) {
                        // Reduce timeLeftToConsume to remainder after filling timeline
                        timeLeftToConsume -= maxTimeLeftToConsume;
                        // Reset time and repeat
                        mCursor = null;
                        mTimelineTime = 0;
                    } else {
                        // Fill the rest of the timeline
                        mTimelineTime += timeLeftToConsume;
                        // Exit loop since timeLeftToConsume is now 0
                        break;
                    }
                }
            } else {
                // Scan timeline range for Events
                if (scanTimeline(timeLeftToConsume) == true) {
                    // If looping, consume %, reset timeline and loop (setting mCursor to listen index 0)
                    if (mRepeat != 0) {
                        // Consume only what is needed to reach the end of the timeline as
                        // that is where we repeat from.
                        float maxTimeLeftToConsume = mDuration - mTimelineTime;
                        if (timeLeftToConsume <= maxTimeLeftToConsume) {
                            // The step ends before the duration, so only the time advances
                            mTimelineTime += timeLeftToConsume;
                            break;
                        }
                        // Reduce timeLeftToConsume to remainder after filling timeline
                        timeLeftToConsume -= maxTimeLeftToConsume;
                        // Reset time and cursor and repeat
                        mTimelineTime = 0;
                        // A null cursor makes the next pass start from the first event again.
                        mCursor = null;
                    } else {
                        // If not looping, reset to end of timeline (purely cosmetic), set state to STOPPED
                        mTimelineTime += timeLeftToConsume;
                        mDone = true;
                        pause();
                        break;
                    }
                } else {
                    // No event found in range, skip ahead
                    mTimelineTime += timeLeftToConsume;
                    // Exit loop since timeLeftToConsume is now 0
                    break;
                }
            }
        }
    }
    public boolean isDone() {
        return mDone;
    }
    public void setDuration(float duration) {
        mDuration = duration;
    }
    /**
     * 0 plays once then stops; any nonzero value wraps to the start instead.
     */
    public void setLooping(int repeats) {
        this.mRepeat = repeats;
    }
    public int getEventCount() {
        return mEvents.size();
    }
}
