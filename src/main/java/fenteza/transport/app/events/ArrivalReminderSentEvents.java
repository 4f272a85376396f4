/*
 * Carries the outcome of a reminder operation: a single reminder, a list of reminders and a flag
 * that marks a deletion. Each field is set separately, so any of them can be null, including the
 * Boolean flag.
 */
package fenteza.transport.app.events;

import java.util.List;

import fenteza.transport.app.model.ArrivalReminder;

public class ArrivalReminderSentEvents {

    private ArrivalReminder reminder;
    private List<ArrivalReminder> reminders;
    private Boolean isDeletedEvent;

    public ArrivalReminder getReminder() {
        return reminder;
    }

    public void setReminder(ArrivalReminder reminder) {
        this.reminder = reminder;
    }

    public List<ArrivalReminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<ArrivalReminder> reminders) {
        this.reminders = reminders;
    }

    public Boolean getIsDeletedEvent() {
        return isDeletedEvent;
    }

    public void setIsDeletedEvent(Boolean isDeletedEvent) {
        this.isDeletedEvent = isDeletedEvent;
    }
}
