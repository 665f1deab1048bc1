/*
 * Encodes a MoonrakerRpcParams value by checking its runtime subtype and handing it to that
 * subtype's own generated serializer. The output therefore holds just the fields that subtype
 * declares, with no class discriminator like the one polymorphic serialization adds. Each params
 * subtype needs its own explicit branch here, because dispatch is done by type checks rather than
 * through a registered polymorphic module. Decoding is not supported and throws. The class keeps
 * no state, so one instance can serve any number of encodings.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerCopyFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerCreateDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerDeleteDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerDeleteFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerFilesMetadataParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetDeviceParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetDirectoryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerGetJobListParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerListFilesParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerMachineServicesRestartParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerMoveFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPostDeviceParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterGcodeScriptParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectSubscribeParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerPrinterObjectsQueryParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerConnectionIdentifyParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabaseGetItemParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerDatabasePostItemParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerFilesMetadataParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerServerGcodeStoreParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerSpoolmanProxyParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerSpoolmanSelectSpoolParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerStartPrintParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerTimelapseSettingsParams
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class MoonrakerRpcParamsSerializer : KSerializer<MoonrakerRpcParams> {

  /**
   * Any attempt to read params back through this serializer throws UnsupportedOperationException.
   * The Nothing return type records that this method never returns normally.
   */
  override fun deserialize(decoder: Decoder): Nothing {
    throw UnsupportedOperationException("Can't deserialize")
  }

  /**
   * encodeSerializableValue passes the value and its concrete serializer to the same encoder that
   * called this method. The nested fields are therefore written by the same format with the same
   * settings. For example, a MoonrakerDeleteFileParams value is written using only the structure
   * described by MoonrakerDeleteFileParams.serializer().
   */
  override fun serialize(encoder: Encoder, value: MoonrakerRpcParams) {
    // Branches are tested from top to bottom with `is`, so a value is written by the first type it
    // matches. Each branch pairs the smart-cast value with the serializer generated for that same
    // class, which keeps the value type and the serializer type in step. A new params type added
    // without a branch here is not handed to any serializer by this method.
    when (value) {
      is MoonrakerCopyFileParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerCopyFileParams.serializer(),
        value = value
      )

      is MoonrakerCreateDirectoryParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerCreateDirectoryParams.serializer(),
        value = value
      )

      is MoonrakerDeleteDirectoryParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerDeleteDirectoryParams.serializer(),
        value = value
      )

      is MoonrakerDeleteFileParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerDeleteFileParams.serializer(),
        value = value
      )

      is MoonrakerFilesMetadataParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerFilesMetadataParams.serializer(),
        value = value
      )

      is MoonrakerGetDeviceParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerGetDeviceParams.serializer(),
        value = value
      )

      is MoonrakerGetDirectoryParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerGetDirectoryParams.serializer(),
        value = value
      )

      is MoonrakerGetJobListParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerGetJobListParams.serializer(),
        value = value
      )

      is MoonrakerListFilesParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerListFilesParams.serializer(),
        value = value
      )

      is MoonrakerMachineServicesRestartParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerMachineServicesRestartParams.serializer(),
        value = value
      )

      is MoonrakerMoveFileParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerMoveFileParams.serializer(),
        value = value
      )

      is MoonrakerPostDeviceParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerPostDeviceParams.serializer(),
        value = value
      )

      is MoonrakerPrinterGcodeScriptParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerPrinterGcodeScriptParams.serializer(),
        value = value
      )

      is MoonrakerPrinterObjectSubscribeParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerPrinterObjectSubscribeParams.serializer(),
        value = value
      )

      is MoonrakerPrinterObjectsQueryParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerPrinterObjectsQueryParams.serializer(),
        value = value
      )

      is MoonrakerServerConnectionIdentifyParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerServerConnectionIdentifyParams.serializer(),
        value = value
      )

      is MoonrakerServerDatabaseGetItemParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerServerDatabaseGetItemParams.serializer(),
        value = value
      )

      is MoonrakerServerDatabasePostItemParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerServerDatabasePostItemParams.serializer(),
        value = value
      )

      is MoonrakerServerFilesMetadataParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerServerFilesMetadataParams.serializer(),
        value = value
      )

      is MoonrakerServerGcodeStoreParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerServerGcodeStoreParams.serializer(),
        value = value
      )

      is MoonrakerSpoolmanProxyParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerSpoolmanProxyParams.serializer(),
        value = value
      )

      is MoonrakerSpoolmanSelectSpoolParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerSpoolmanSelectSpoolParams.serializer(),
        value = value
      )

      is MoonrakerStartPrintParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerStartPrintParams.serializer(),
        value = value
      )

      is MoonrakerTimelapseSettingsParams -> encoder.encodeSerializableValue(
        serializer = MoonrakerTimelapseSettingsParams.serializer(),
        value = value
      )
    }
  }

  /**
   * The fields actually written come from the delegated subtype serializer passed to
   * encodeSerializableValue, not from this descriptor. This descriptor only gives the params slot
   * a serial name and a declared kind.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerRpcRequest.Params", PrimitiveKind.STRING)
}
