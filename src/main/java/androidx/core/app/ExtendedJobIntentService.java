/*
 * Fetches the next queued work item, logging any SecurityException and returning null so the
 * exception does not escape the work loop.
 */
package androidx.core.app;

import timber.log.Timber;

public abstract class ExtendedJobIntentService extends JobIntentService
{
    @Override
    GenericWorkItem dequeueWork()
    {
        try
        {
            return super.dequeueWork();
        }
        catch(SecurityException e)
        {
            Timber.e(e);
            return null;
        }
    }
}
