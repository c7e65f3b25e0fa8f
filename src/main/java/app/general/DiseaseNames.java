package app.general;

/**
 * Names of common general diseases and complaints, offered as suggestions while the complaint
 * field of the general disease screen is typed (GeneralDiseaseScreen sorts them for display).
 */
public class DiseaseNames {
    public static final String[] names = {
            "Fever", "Cough", "Common Cold", "Sore Throat", "Headache", "Body Ache", "Diarrhoea",
            "Vomiting", "Abdominal Pain", "Acidity", "Constipation", "Worm Infestation", "Malaria",
            "Dengue", "Typhoid", "Jaundice", "Tuberculosis", "Pneumonia", "Asthma", "Anaemia",
            "Joint Pain", "Back Pain", "Skin Infection", "Scabies", "Fungal Infection", "Allergy",
            "Urinary Tract Infection", "Eye Infection", "Ear Infection", "Dental Problem",
            "Wound", "Burn", "Dog Bite", "Snake Bite", "Weakness", "Dizziness"
    };
}
