package com.siemens.mp.io;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;
import com.siemens.mp.ui.Constraints;

public class Connection extends NativeMem
{
	// protocol specification
	static final int UNDEFINED = 0;
	static final int SMS = 1;
	static final int INTERNAL = 2;
	static final int IRDA = 3;

	// queue size limit
	static final int SIZE_CONNECTIONQUEUE = 5;

	// variable for communication type: SMS/Interna/IRDA
	private int connectType = UNDEFINED;

	// saves the destination phone number and the application id
	private String dest;
	private int appId;

	// handler for data received messages
	private ConnectionListener listener;

	/* standard objects for synchronized */
	private static Object mutex = new Object();
	private static Object connectionQueue = new Object[SIZE_CONNECTIONQUEUE];

	/** the procedure parses the protocol and addressing information
	 * @param connectTo the protocoll and addressing information
	 * @exception IllegalArgumentException phone number or application id
	 *      are wrong specified
	 */
	public Connection(String connectTo)
	{
		int prefixLength = 0;
                boolean sms = false;

		if (connectTo.startsWith("SMS://"))
		{
			sms = true;
			prefixLength = 6;
		}
		else if (connectTo.startsWith("SMS:"))
		{
                        sms = true;
			prefixLength = 4;
		}
		if (sms)
		{
			connectType = SMS;
			int divider = connectTo.lastIndexOf(':');
			if (divider == 3)
			{
				dest = connectTo.substring(prefixLength);
				appId = 0;
			}
			else
			{
				dest = connectTo.substring(prefixLength, divider);
				appId =	parseAppId(connectTo.substring(divider + 1));
			}
			if (!Constraints.isPhoneNumber(dest))
				throw new IllegalArgumentException("Phonenumber not valid");
		}
		else if (connectTo.startsWith("INTERNAL:"))
		{
			connectType = INTERNAL;
			// INTERNAL leaves dest null; an unrecognized prefix leaves connectType UNDEFINED.
			appId = -1;
		}
		else if (connectTo.startsWith("IRDA:"))
		{
			connectType = IRDA;
		}
	}

	/**
	 * the procedure only pass the parameters to the internal functions
	 *
	 * @param data the data to send
	 */
	public void send(byte[] data)
		throws NotAllowedException
	{
		// Only SMS and INTERNAL ask the user first; every send, on any instance, is serialized on
		// the shared static mutex.
		if ((connectType == SMS) || (connectType == INTERNAL))
		{
			if (!Security.ConfirmationRequest(dest, 2, this))
				throw new NotAllowedException("NotAllowedException");
			synchronized(mutex)
			{
				send0(data, appId);
			}
		}
		else
			synchronized(mutex)
			{
				send0(data, appId);
			}
	}

	/**
	 * the procedure only pass the parameters to the internal functions
	 *
	 * @param listener a pointer to the Messagehandler
	 */
	public void setListener(ConnectionListener listener)
	{
		this.listener = listener;
		setListener0();
	}

	/**
	 * get method for the Messagehendler
	 * @return ConnectionListener a pointer to the Messagehandler
	 */
	public ConnectionListener getListener()
	{
		return listener;
	}

	/**
	 * the procedure which parse the application id based on String representation syntax
	 *
	 * @param string which have to parse
	 */
	private int parseAppId(String str)
	{
		// A NumberFormatException from non-numeric text is itself an IllegalArgumentException.
		long appId = Long.parseLong(str);

		// Zero is rejected; ids above 2147483647 turn negative after the cast, e.g. 4294967294
		// becomes -2.
		if (appId > 0L && appId <= 4294967294L)
			return (int)appId;
		else
			throw new IllegalArgumentException("Application id out of range");
	}

	private native void send0(byte[] data, int appId);
	private native void setListener0();
}
