/**
 * Updater sets WAITING, then UPDATING, then one end state.
 */
public enum Status
{
	NORMAL, // Fully updated with no errors
	EMPTY, // Just added, or no pages
   WAITING, // Waiting to update
	UPDATING, // Currently updating
   UPDATED, // New pages found when updating
	ERROR, // Error when updating
	STOP, // Update stopped
}
