/*
 * Chooses the folder or the file serializer from an entry's "type" field before decoding it. A
 * folder's children go through the same choice.
 */
package de.norlevo.octoapp.engine.octoprint.serializer

import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileObject
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An entry of type "folder" is a folder, anything else a file.
 */
object OctoFileObjectSerializer : JsonContentPolymorphicSerializer<OctoFileObject>(OctoFileObject::class) {
    /**
     * An entry without a "type" field decodes as a file. An element that is not an object makes
     * jsonObject throw.
     */
    override fun selectDeserializer(element: JsonElement) =
        if (element.jsonObject["type"]?.jsonPrimitive?.content == OctoFileObject.FILE_TYPE_FOLDER) {
            OctoFileObject.Folder.serializer()
        } else {
            OctoFileObject.File.serializer()
        }
}
