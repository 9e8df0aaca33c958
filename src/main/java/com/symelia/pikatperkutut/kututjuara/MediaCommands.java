/*
 * Lets a player say whether it can carry out a given command.
 */
package com.symelia.pikatperkutut.kututjuara;

public interface MediaCommands
{
	enum Command
	{
		SEEK_TO
	}

	boolean supports(Command command);
}
