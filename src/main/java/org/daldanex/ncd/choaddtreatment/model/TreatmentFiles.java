package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The tele-consult proof files linked to a treatment. The file contents stay in
 * tele_consult_proofs; a file is referred to by that row's id (uploadId).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreatmentFiles {

    @JsonProperty("teleconFiles")
    private List<TeleconFile> teleconFiles;

    public List<TeleconFile> getTeleconFiles() {
        return teleconFiles;
    }

    public void setTeleconFiles(List<TeleconFile> teleconFiles) {
        this.teleconFiles = teleconFiles;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeleconFile {

        @JsonProperty("fileName")
        private String fileName;

        /** The id of the tele_consult_proofs row that holds the file. */
        @JsonProperty("uploadId")
        private String uploadId;

        @JsonProperty("fileType")
        private String fileType;

        public TeleconFile(String fileName, String uploadId, String fileType) {
            this.fileName = fileName;
            this.uploadId = uploadId;
            this.fileType = fileType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getUploadId() {
            return uploadId;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
