/*
 * Decides whether the central server handles a remote-collector request itself. A standby server
 * or a dead database connection rejects the request with a ServletException. Otherwise the result
 * depends only on the static edition flags.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RCPreChecker {
	
	private static RCPreChecker instance = null;

	private RCPreChecker() {
		
	}

	public static synchronized RCPreChecker getInstance() {
		if (instance == null) {
			instance = new RCPreChecker();
		}
		return instance;
	}

	public boolean allowRequest(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
		if (FailOverUtil.getServerMode().equals("STANDBY")) {
			servResp.setHeader("SERVER_ROLE", "STANDBY");
			OpManagerLogger.RC_ERR.fail("Server is in standby mode :: " + servReq.getRemoteHost(), null);
			throw new ServletException("Server in Standby mode");

		}

		if (!NmsUtil.isDBConnectionAlive) {
			OpManagerLogger.RC_ERR.fail("DB Connection Failure in Central Server :: " + servReq.getRemoteHost(), null);
			throw new ServletException("DB Connection Failure in Central Server");
		}

		// When none of these flags is set, && binds tighter than || in the next test. The three
		// exclusions therefore apply only to isOPM: NetFlow or OPMPLUS alone return true, while
		// OPM returns true only when it is not Lite, Standard or RMM.
		if ((NFAEEUtil.getInstance().allowForInternalColl()) || (NmsUtil.isCentral) || (NmsUtil.isNFAStdEdition)) {
			return false;
		} else if ((NmsUtil.isNetFlow) || (NmsUtil.isOPMPLUS)
				|| (NmsUtil.isOPM)
				&& !(NmsUtil.isOPMLiteEdition)
				&& !(NmsUtil.isOPMStandardEdition)
				&& !(NmsUtil.isRMMEdition)) {
			return true;
		}
		return false;
	}
}
