/*
 * Abstract base for requests that build messages through the Composer held in _composer. Each
 * IComposer method first calls assertComposer, then forwards its arguments to the composer and
 * returns its result. setAuthProfile copies the profile's user data into the composer before the
 * base class stores the profile. validate rejects a missing composer or an empty destination list,
 * and the two-listener submit keeps the given listeners attached for one call to submit() only.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.IComposer;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.util.List;

/**
 * Package-private, so only classes in this package, such as MessageRequest, can extend it; the
 * public methods they inherit from here stay callable from outside.
 */
abstract class ComposeRequest extends NotifyRequest
	implements IComposer
{
	public ComposeRequest()
	{
	}
	
	
	public ComposeRequest(AuthProfile ap) throws Exception
	{
		super(ap);
	}
	
	
	/**
	 * Order matters: validateAuthProfile runs first, then a null composer throws before
	 * super.setAuthProfile. On that failure the base class never receives the profile through this
	 * call.
	 */
	@Override
	public void setAuthProfile(AuthProfile ap) throws Exception
	{
		validateAuthProfile(ap);

		if (_composer == null)
		{
			throw new Exception("Composer object has not been initialised.");
		}

		_composer.setUserData(ap.getUserData());
		super.setAuthProfile(ap);
	}
	
	
	/**
	 * Each non-null listener is attached for this submit, and removed when it returns or throws.
	 */
	protected APIResponse submit(ISubmitProgressListener spl,
			ISubmitCompletedListener scl)
		throws Exception
	{
		// Adding the listeners before the call lets them see every event fired while submit()
		// runs.
		if (spl != null)
			addSubmitProgressListener(spl);
		if (scl != null)
			addSubmitCompletedListener(scl);

		try
		{
			// Dispatches to the most derived submit() override.
			return submit();
		}
		finally
		{
			// Removing a null listener finds nothing to remove.
			removeSubmitProgressListener(spl);
			removeSubmitCompletedListener(scl);
		}
	}
	
	
	/**
	 * Returns the field as it is, possibly null, without the assertComposer check that the
	 * IComposer methods apply.
	 */
	public Composer getComposer()
	{
		return _composer;
	}
	
	
	protected void validate() throws Exception
	{
		// assertComposer runs first so the destination count is never read from a null composer;
		// both failures throw a plain Exception.
		assertComposer();

		if (_composer.getDestinationsCount() == 0)
		{
			throw new Exception(
				"There are no destinations for submitting message."
			);
		}
	}
	
	
	/**
	 * Shared guard that turns a null composer into a checked Exception with a readable message
	 * instead of a NullPointerException.
	 */
	protected void assertComposer() throws Exception
	{
		if (_composer == null)
		{
			throw new Exception("Invalid reference to message composer object.");
		}
	}
	
//	IComposer Members
	
	@Override
	public String getDefaultNumberPrefix() throws Exception
	{
		// Every IComposer method from here on has the same shape: the guard, then a direct call on
		// _composer with the same arguments, returning its result unchanged.
		assertComposer();
		return _composer.getDefaultNumberPrefix();
	}


	@Override
	public void setDefaultNumberPrefix(String dialCode) throws Exception
	{
		assertComposer();
		_composer.setDefaultNumberPrefix(dialCode);
	}


	@Override
	public List<String[]> getRouteCountries() throws Exception
	{
		assertComposer();
		return _composer.getRouteCountries();
	}


	@Override
	public String getDestinationCountry(String phoneNumber) throws Exception
	{
		assertComposer();
		return _composer.getDestinationCountry(phoneNumber);
	}


	@Override
	public String[] getDefaultDestinationCountry() throws Exception
	{
		assertComposer();
		return _composer.getDefaultDestinationCountry();
	}


	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber)
		throws Exception
	{
		assertComposer();
		return _composer.getDestinationWriteMode(phoneNumber);
	}


	@Override
	public DestinationMode getDestinationWriteModeById(String messageId)
		throws Exception
	{
		assertComposer();
		return _composer.getDestinationWriteModeById(messageId);
	}


	@Override
	public String[] getDefaultTimeZone() throws Exception
	{
		assertComposer();
		return _composer.getDefaultTimeZone();
	}


	@Override
	public ComposerDestinationsList getDestinations() throws Exception
	{
		assertComposer();
		return _composer.getDestinations();
	}


	@Override
	public int getDestinationsCount() throws Exception
	{
		assertComposer();
		return _composer.getDestinationsCount();
	}


	@Override
	public boolean updateDestination(String prePhoneNumber,
			String newPhoneNumber)
		throws Exception
	{
		assertComposer();
		return _composer.updateDestination(prePhoneNumber, newPhoneNumber);
	}


	@Override
	public boolean updateDestinationById(String messageId,
			String newPhoneNumber)
		throws Exception
	{
		assertComposer();
		return _composer.updateDestinationById(messageId, newPhoneNumber);
	}


	@Override
	public void clearDestinations() throws Exception
	{
		assertComposer();
		_composer.clearDestinations();
	}


	@Override
	public int addDestinationsFromTextStream(String textStream)
		throws Exception
	{
		assertComposer();
		return _composer.addDestinationsFromTextStream(textStream);
	}


	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers)
		throws Exception
	{
		assertComposer();
		return _composer.addDestinationsFromCollection(phoneNumbers);
	}


	/**
	 * The throwEx flag is passed through untouched; what it changes is decided inside Composer.
	 */
	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers,
			boolean throwEx)
		throws Exception
	{
		assertComposer();
		return _composer.addDestinationsFromCollection(phoneNumbers, throwEx);
	}


	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers)
		throws Exception
	{
		assertComposer();
		return _composer.addDestinationsFromCollection(phoneNumbers);
	}


	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers,
			boolean throwEx)
		throws Exception
	{
		assertComposer();
		return _composer.addDestinationsFromCollection(phoneNumbers, throwEx);
	}


	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception
	{
		assertComposer();
		return _composer.addDestination(phoneNumber);
	}


	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx)
		throws Exception
	{
		assertComposer();
		return _composer.addDestination(phoneNumber, throwEx);
	}


	/**
	 * The messageId overloads let a caller attach its own identifier to a number, and that
	 * identifier reaches the composer unchanged.
	 */
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String messageId)
		throws Exception
	{
		assertComposer();
		return _composer.addDestination(phoneNumber, messageId);
	}


	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx,
			String messageId)
		throws Exception
	{
		assertComposer();
		return _composer.addDestination(phoneNumber, throwEx, messageId);
	}


	@Override
	public boolean removeDestination(String phoneNumber) throws Exception
	{
		assertComposer();
		return _composer.removeDestination(phoneNumber);
	}


	@Override
	public boolean removeDestinationById(String messageId) throws Exception
	{
		assertComposer();
		return _composer.removeDestinationById(messageId);
	}


	@Override
	public boolean destinationExists(String phoneNumber) throws Exception
	{
		assertComposer();
		return _composer.destinationExists(phoneNumber);
	}


	@Override
	public MessageCategory getCategory() throws Exception
	{
		assertComposer();
		return _composer.getCategory();
	}
	
	
	/**
	 * A single class-wide value that is neither final nor private, so an assignment from any class
	 * in the package or any subclass changes it for every request.
	 */
	static protected int GZBIN_DESTS_LEVEL = 50000;
	/**
	 * Nothing in this class assigns it, so until a subclass does, every guarded method and
	 * setAuthProfile throws.
	 */
	protected Composer _composer = null;
}
