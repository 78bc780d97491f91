/*
 * Network helpers that give the IP plus UDP header overhead in bytes, and check whether an address
 * string resolves to an IPv6 address.
 */
package util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import logger.Logger2;
import logger.LoggerFactory;

public class NetUtils {

	private static final Logger2 LOG = LoggerFactory.getLogger(NetUtils.class);

	private NetUtils() {
	}

	public static int getIpHeaderSize(boolean isIpv6) {
		int ipOptionsAndPaddingFactor = 0;// assuming ip without options and padding

		// Example: IPv4 gives 20 + 0 + 8 = 28 bytes, and IPv6 gives 40 + 0 + 8 = 48.
		return (isIpv6 ? 40 : 20) + ipOptionsAndPaddingFactor + 8;// 8 UDP Header
	}

	/***
	 * 根据地址检测是否是 Ipv6
	 */
	public static boolean isIpv6Address(String address) {
		boolean isIpv6 = false;

		try {
			// A host name may need a lookup here; if it fails, the error is logged and false is
			// returned.
			InetAddress addr = InetAddress.getByName(address);

			isIpv6 = addr instanceof Inet6Address;
		} catch (UnknownHostException e) {
			LOG.error(e.getMessage(), e);
		}

		return isIpv6;
	}
}
