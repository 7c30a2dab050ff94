/*
 * Exposes one string, computed once at class load, to Java callers.
 */
@file:JvmName("SystemInfo")

package gg.quavitia.graphite.utils

import net.minecraft.unmapped.C_16155876

val cpuInfo: String = C_16155876.m_24812603()
