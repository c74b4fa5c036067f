package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * A router whose default route is a TapNet connection. It connects at once and again after each
 * loss, and opens every connection with a LOGIN message whose header names its app type and
 * client id.
 */
public class TapNetRouter extends CoFlexRouter implements TapNetComLink
{
	private final @NotNull CoFlexSocketRoute route;

	/**
	 * @param tls connect with TLS (the JVM's default SSL context) instead of plain TCP
	 */
	public TapNetRouter(final @NotNull String name, final @NotNull InetSocketAddress address, final @NotNull CoFlexAppType appType,
	                    final int clientId, final boolean tls)
	{
		super(name);
		route = new CoFlexSocketRoute(name, address, true, tls ? SSLSocketFactory.getDefault() : SocketFactory.getDefault())
		{
			@Override
			void connected(final @NotNull CoFlexConnection c) throws IOException
			{
				final CoFlexMsg login = CoFlexMsg.createMsg();
				login.getHeader().addVariable(CoFlexVarId.SENDER_TYPE, CoFlexDataTypeId.UNSIGNED_32, appType);
				login.getHeader().addVariable(CoFlexVarId.SENDER_ID, CoFlexDataTypeId.UNSIGNED_32, clientId);
				login.getRootTag().addTag(CoFlexTagId.LOGIN);
				c.send(login);
			}
		};
		setDefaultRoute(route);
	}

	public boolean isConnected()
	{
		return route.isConnected();
	}

	@Override
	public void sendRequest(final @NotNull CoFlexAppType receiverType, final int receiverId, final @NotNull CoFlexMsg msg)
			throws IOException, NotConnectedException
	{
		msg.getHeader().addVariable(CoFlexVarId.RECEIVER_TYPE, CoFlexDataTypeId.UNSIGNED_32, receiverType);
		msg.getHeader().addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_32, receiverId);
		sendRequest(msg);
	}
}
