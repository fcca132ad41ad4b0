package com.valranix.ranked.mixin;

import com.valranix.ranked.recording.PacketRecorder;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every packet a connection receives to the replay recorder, which keeps the clientbound ones. */
@Mixin(Connection.class)
public abstract class MixinConnection {

	/**
	 * channelRead0 is netty's name and is never remapped. HEAD sees each packet once, as it
	 * arrives, before its listener handles it.
	 */
	@Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V",
			at = @At("HEAD"),
			remap = false)
	private void lwranked$recordInbound(ChannelHandlerContext context, Packet<?> packet, CallbackInfo ci) {
		PacketRecorder.onInboundPacket(((Connection) (Object) this).getDirection(), packet);
	}
}
