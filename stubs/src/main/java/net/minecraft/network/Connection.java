package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Stand-in for Minecraft's Connection: a netty handler that hands each received packet to its
 * listener and writes sent packets to its channel (no codec: packets travel as objects).
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private ConnectionProtocol protocol = ConnectionProtocol.PLAY;
    @Nullable
    private Channel channel;
    @Nullable
    private PacketListener listener;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.channel = ctx.channel();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        // Only packets that the current protocol knows in the receiving direction are handled.
        if (listener != null && protocol.m_264521_(receiving, packet) >= 0) ((Packet) packet).m_5797_(listener);
    }

    /** Sets the protocol state. */
    public void m_129498_(ConnectionProtocol protocol) {
        this.protocol = protocol;
    }

    /** Sets the listener that received packets go to. */
    public void m_129505_(PacketListener listener) {
        this.listener = listener;
    }

    /** Forge's addition: the direction of the packets this connection receives. */
    public PacketFlow getDirection() {
        return receiving;
    }

    @Nullable
    public PacketListener getPacketListener() {
        return listener;
    }

    /** Sends a packet: it is written to the channel's outbound side. */
    public void send(Packet<?> packet) {
        if (isConnected()) channel.writeAndFlush(packet);
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /** Closes the channel; the stand-in keeps no disconnect screen, so the reason is not used. */
    public void disconnect(Component reason) {
        if (channel != null && channel.isOpen()) channel.close();
    }

    @Nullable
    public Channel channel() {
        return channel;
    }
}
