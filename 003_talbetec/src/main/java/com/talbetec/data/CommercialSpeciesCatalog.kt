/*
 * Holds a catalogue of forest species codes that starts from a built-in list of code and label
 * pairs. Once inicializar parses a JSON document with at least 10,000 unique entries, every lookup
 * and search switches to the parsed canonical details. Searches normalize the query by stripping
 * diacritics, lowercasing and trimming, match it against precomputed normalized fields, and rank
 * hits by priority, kind of match, recent use and usage counts. recordUsage updates the recent
 * list and counters, empties the full-search cache and persists both through the store attached at
 * initialization. Shared state sits in volatile fields that are reassigned with new collections
 * rather than mutated in place.
 */
package com.talbetec.data

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single process-wide instance, so one successful inicializar call changes the results seen by
 * every caller of the search and lookup functions.
 */
object CommercialSpeciesCatalog {

    /**
     * Key under which the recent codes are read from and written to the store, as a pipe-separated
     * string.
     */
    private const val RECENT_KEY = "recent_codes"
    /**
     * Key for the usage counters, stored as a JSON object that maps each code to its count.
     */
    private const val USAGE_KEY = "usage_counts"
    /**
     * Maximum length of the recent list; recordUsage drops anything past the twentieth code.
     */
    private const val RECENT_LIMIT = 20

    /**
     * Fallback list used while the canonical catalogue is empty, either before inicializar or
     * after a failed load. all, buscar, buscarCatalogoCompleto, nombreDe and catalogSize all read
     * it in that case. Each label is a scientific name with common names in parentheses, except
     * for the two generic codes at the end.
     */
    private val legacyAll = listOf(
        "PINUOO" to "Pinus oocarpa (ocote)",
        "PINUCA" to "Pinus caribaea (pino caribe)",
        "PINUAY" to "Pinus ayacahuite (pino blanco)",
        "PINUHAR" to "Pinus hartwegii (pino de altura)",
        "PINUPS" to "Pinus pseudostrobus (pino blanco)",
        "PINUMA" to "Pinus maximinoi (pino llorón)",
        "PINUTEC" to "Pinus tecunumanii (pino rojo)",
        "PINUTAE" to "Pinus taeda (pino taeda / loblolly)",
        "PINUEL" to "Pinus elliottii (pino elliotti / slash)",
        "PINUPAL" to "Pinus palustris (pino de hoja larga)",
        "PINUECH" to "Pinus echinata (pino de hoja corta)",
        "PINUPON" to "Pinus ponderosa (pino ponderosa)",
        "PINUCON" to "Pinus contorta (pino contorta)",
        "PINUBAN" to "Pinus banksiana (pino banksiano)",
        "PINURES" to "Pinus resinosa (pino rojo americano)",
        "PINUSTR" to "Pinus strobus (pino blanco oriental)",
        "PINULAM" to "Pinus lambertiana (pino de azúcar)",
        "PINUMON" to "Pinus monticola (pino blanco occidental)",
        "PINURAD" to "Pinus radiata (pino insigne / Monterrey)",
        "PINUPAT" to "Pinus patula (pino patula)",
        "PINUGRE" to "Pinus greggii (pino de Gregg)",
        "PINUMOZ" to "Pinus montezumae (pino de Moctezuma)",
        "PINUDEV" to "Pinus devoniana (pino michoacano)",
        "PINULEI" to "Pinus leiophylla (pino chino)",
        "PINUENG" to "Pinus engelmannii (pino apache)",
        "PINUDUR" to "Pinus durangensis (pino de Durango)",
        "PINUCOO" to "Pinus cooperi (pino de Cooper)",
        "PINUARI" to "Pinus arizonica (pino de Arizona)",
        "PINUTEO" to "Pinus teocote (pino teocote)",
        "PINUDOU" to "Pinus douglasiana (pino de Douglas)",
        "PINULAW" to "Pinus lawsonii (pino de Lawson)",
        "PINUPRI" to "Pinus pringlei (pino de Pringle)",
        "PINUOCC" to "Pinus occidentalis (pino criollo)",
        "PINUCUB" to "Pinus cubensis (pino de Cuba)",
        "PINUTRO" to "Pinus tropicalis (pino hembra)",
        "PINUPIN" to "Pinus pinaster (pino marítimo)",
        "CONI_PSEMEN" to "Pseudotsuga menziesii (abeto Douglas)",
        "CONI_TSUHET" to "Tsuga heterophylla (tsuga occidental)",
        "CONI_THUPLI" to "Thuja plicata (cedro rojo occidental)",
        "CONI_ABIBAL" to "Abies balsamea (abeto balsámico)",
        "CONI_ABICON" to "Abies concolor (abeto blanco)",
        "CONI_ABIREL" to "Abies religiosa (oyamel)",
        "CONI_PICGLA" to "Picea glauca (pícea blanca)",
        "CONI_PICMAR" to "Picea mariana (pícea negra)",
        "CONI_PICENG" to "Picea engelmannii (pícea de Engelmann)",
        "CONI_PICSIT" to "Picea sitchensis (pícea de Sitka)",
        "CONI_LARTAR" to "Larix laricina (alerce oriental)",
        "CONI_LAROCC" to "Larix occidentalis (alerce occidental)",
        "CONI_SEQSEM" to "Sequoia sempervirens (secuoya roja)",
        "CONI_TAXDIS" to "Taxodium distichum (ciprés de los pantanos)",
        "CONI_CHALAW" to "Chamaecyparis lawsoniana (ciprés de Lawson)",
        "CONI_CUPLUS" to "Cupressus lusitanica (ciprés lusitánico)",
        "CONI_CUNLAN" to "Cunninghamia lanceolata (abeto chino)",
        "CONI_ARAANG" to "Araucaria angustifolia (pino Paraná)",
        "CONI_ARAARA" to "Araucaria araucana (pehuén)",
        "CONI_AUSCHI" to "Austrocedrus chilensis (ciprés de la cordillera)",
        "CONI_CRYJAP" to "Cryptomeria japonica (cedro japonés)",
        "LATI_TECGRA" to "Tectona grandis (teca)",
        "LATI_GMEARB" to "Gmelina arborea (melina)",
        "LATI_EUCGRAN" to "Eucalyptus grandis (eucalipto rosado)",
        "LATI_EUCGLO" to "Eucalyptus globulus (eucalipto blanco)",
        "LATI_EUCURO" to "Eucalyptus urophylla (eucalipto urophylla)",
        "LATI_EUCSAL" to "Eucalyptus saligna (eucalipto saligna)",
        "LATI_EUCCAM" to "Eucalyptus camaldulensis (eucalipto rojo)",
        "LATI_EUCDUN" to "Eucalyptus dunnii (eucalipto de Dunn)",
        "LATI_EUCPEL" to "Eucalyptus pellita (eucalipto pellita)",
        "LATI_EUCTER" to "Eucalyptus tereticornis (eucalipto forestal)",
        "LATI_EUCNIT" to "Eucalyptus nitens (eucalipto brillante)",
        "LATI_CORCIT" to "Corymbia citriodora (eucalipto citriodora)",
        "LATI_ACAMAN" to "Acacia mangium (acacia mangium)",
        "LATI_ACAMEA" to "Acacia mearnsii (acacia negra)",
        "LATI_ACAMEL" to "Acacia melanoxylon (acacia australiana)",
        "LATI_SWIMAC" to "Swietenia macrophylla (caoba de Honduras)",
        "LATI_SWIMAH" to "Swietenia mahagoni (caoba antillana)",
        "LATI_CEDODO" to "Cedrela odorata (cedro real / cedro rojo)",
        "LATI_CEDFIS" to "Cedrela fissilis (cedro misionero)",
        "LATI_CEDMON" to "Cedrela montana (cedro de montaña)",
        "LATI_CORALL" to "Cordia alliodora (laurel / nogal cafetero)",
        "LATI_CORTRI" to "Cordia trichotoma (petiribí)",
        "LATI_HANCHR" to "Handroanthus chrysanthus (cortés amarillo / guayacán)",
        "LATI_HANIMP" to "Handroanthus impetiginosus (lapacho rosado / ipê)",
        "LATI_HANSER" to "Handroanthus serratifolius (ipê amarillo)",
        "LATI_HANHEP" to "Handroanthus heptaphyllus (lapacho negro)",
        "LATI_TABROS" to "Tabebuia rosea (macuelizo / roble sabana)",
        "LATI_DIPODO" to "Dipteryx odorata (cumaru / almendro)",
        "LATI_DIPPAN" to "Dipteryx panamensis (almendro de montaña)",
        "LATI_HYMCOU" to "Hymenaea courbaril (guapinol / jatobá)",
        "LATI_CARGUI" to "Carapa guianensis (andiroba)",
        "LATI_CALBRA" to "Calophyllum brasiliense (maría / palo maría)",
        "LATI_VOCGUA" to "Vochysia guatemalensis (san juan / chancho)",
        "LATI_TERAMA" to "Terminalia amazonia (terminalia / amarillón)",
        "LATI_HIEALC" to "Hieronyma alchorneoides (pilón)",
        "LATI_VIOKOS" to "Virola koschnyi (sebo / fruta dorada)",
        "LATI_VIOSUR" to "Virola surinamensis (virola / baboen)",
        "LATI_OCHPYR" to "Ochroma pyramidale (balsa)",
        "LATI_CEIPEN" to "Ceiba pentandra (ceiba / pochote)",
        "LATI_SAMSAM" to "Samanea saman (samán / cenízaro)",
        "LATI_ENTCYC" to "Enterolobium cyclocarpum (guanacaste)",
        "LATI_ANAEXC" to "Anacardium excelsum (espavé / mijao)",
        "LATI_SCHPAR" to "Schizolobium parahyba (gallinazo / guapuruvú)",
        "LATI_JACCOP" to "Jacaranda copaia (gallinazo / jacarandá)",
        "LATI_SIMAMA" to "Simarouba amara (aceituno / marupá)",
        "LATI_GUAGUI" to "Guarea guidonia (cedrillo / requia)",
        "LATI_DALRET" to "Dalbergia retusa (cocobolo)",
        "LATI_DALSTE" to "Dalbergia stevensonii (rosul / palisandro de Honduras)",
        "LATI_MANBID" to "Manilkara bidentata (níspero / balata)",
        "LATI_MANZAP" to "Manilkara zapota (chicozapote)",
        "LATI_BROALI" to "Brosimum alicastrum (masica / ramón)",
        "LATI_ASTGRA" to "Astronium graveolens (ronrón / jobillo)",
        "LATI_ASTURU" to "Astronium urundeuva (urunday / aroeira)",
        "LATI_ASPPOL" to "Aspidosperma polyneuron (palo rosa / peroba)",
        "LATI_CEDCAT" to "Cedrelinga cateniformis (tornillo)",
        "LATI_AMBCEA" to "Amburana cearensis (cerejeira / roble criollo)",
        "LATI_APULEI" to "Apuleia leiocarpa (grápia / garapa)",
        "LATI_BAGGUI" to "Bagassa guianensis (tatajuba)",
        "LATI_DINEXC" to "Dinizia excelsa (angelim vermelho)",
        "LATI_ERIUNC" to "Erisma uncinatum (cedrinho / jaboty)",
        "LATI_GOUGLA" to "Goupia glabra (cupiúba)",
        "LATI_LECPIS" to "Lecythis pisonis (sapucaia)",
        "LATI_MOREXC" to "Mora excelsa (mora)",
        "LATI_OCOPOR" to "Ocotea porosa (imbuia)",
        "LATI_PELSPP" to "Peltogyne spp. (amaranto / purpleheart)",
        "LATI_QUASPP" to "Qualea spp. (mandioqueira)",
        "LATI_HEVBRA" to "Hevea brasiliensis (árbol del caucho)",
        "LATI_MELAZE" to "Melia azedarach (paraíso)",
        "LATI_GREROB" to "Grevillea robusta (grevillea / roble sedoso)",
        "LATI_PAUTOM" to "Paulownia tomentosa (paulownia)",
        "LATI_ALNACU" to "Alnus acuminata (aliso andino)",
        "LATI_ALNRUB" to "Alnus rubra (aliso rojo)",
        "LATI_LIQSTY" to "Liquidambar styraciflua (liquidámbar)",
        "LATI_QUESPP" to "Quercus spp. (roble / encino)",
        "LATI_QUEALB" to "Quercus alba (roble blanco americano)",
        "LATI_QUERUB" to "Quercus rubra (roble rojo americano)",
        "LATI_QUEVEL" to "Quercus velutina (roble negro)",
        "LATI_QUELAU" to "Quercus laurina (encino laurelillo)",
        "LATI_QUERUG" to "Quercus rugosa (encino quebracho)",
        "LATI_QUECRA" to "Quercus crassifolia (encino colorado)",
        "LATI_JUGNIG" to "Juglans nigra (nogal negro)",
        "LATI_JUGNEO" to "Juglans neotropica (nogal andino)",
        "LATI_CAROVA" to "Carya ovata (nogal americano / shagbark)",
        "LATI_CARILL" to "Carya illinoinensis (pacana / pecán)",
        "LATI_ACESAC" to "Acer saccharum (arce azucarero)",
        "LATI_ACERUB" to "Acer rubrum (arce rojo)",
        "LATI_FRAAME" to "Fraxinus americana (fresno blanco)",
        "LATI_LIRTUL" to "Liriodendron tulipifera (tulípero / álamo amarillo)",
        "LATI_FAGGRA" to "Fagus grandifolia (haya americana)",
        "LATI_BETALL" to "Betula alleghaniensis (abedul amarillo)",
        "LATI_BETPAP" to "Betula papyrifera (abedul de papel)",
        "LATI_POPTRE" to "Populus tremuloides (álamo temblón)",
        "LATI_POPDEL" to "Populus deltoides (álamo oriental)",
        "LATI_POPTRI" to "Populus trichocarpa (álamo negro occidental)",
        "LATI_POPCAN" to "Populus × canadensis (álamo híbrido)",
        "LATI_SALSPP" to "Salix spp. (sauce)",
        "LATI_PRUSER" to "Prunus serotina (cerezo negro americano)",
        "LATI_ROBPSE" to "Robinia pseudoacacia (falsa acacia)",
        "LATI_PLAOCC" to "Platanus occidentalis (plátano americano)",
        "LATI_NYSSYL" to "Nyssa sylvatica (tupelo negro)",
        "LATI_MAGGRA" to "Magnolia grandiflora (magnolia del sur)",
        "LATI_PROSPP" to "Prosopis spp. (mezquite / algarrobo)",
        "LATI_STEAPE" to "Sterculia apetala (panamá / camoruco)",
        "LATI_PARPEN" to "Parkia pendula (rabo de macaco)",
        "LATI_NECSPP" to "Nectandra spp. (laurel)",
        "LATI_BALRIE" to "Balfourodendron riedelianum (guatambú)",
        "LATI_BOWVIR" to "Bowdichia virgilioides (sucupira preta)",
        "LATI_PTENIT" to "Pterogyne nitens (tipa colorada)",
        "LATI_MYRBAL" to "Myroxylon balsamum (bálsamo)",
        "LATI_PACQUI" to "Pachira quinata (cedro espino / pochote)",
        "LATI_HANGUA" to "Handroanthus guayacan (guayacán)",
        "LATI_PLAPIN" to "Platymiscium pinnatum (quira)",
        "LATI_VATSPP" to "Vatairea spp. (amargo amargo)",
        "LATI_PRICOP" to "Prioria copaifera (cativo)",
        "LATI_COPARO" to "Copaifera aromatica (cabimo)",
        "LATI_CAMPAN" to "Campnosperma panamense (orey)",
        "LATI_NOTALP" to "Nothofagus alpina (raulí)",
        "LATI_NOTDOM" to "Nothofagus dombeyi (coihue)",
        "LATI_NOTOBL" to "Nothofagus obliqua (roble pellín)",
        "LATI_NOTPUM" to "Nothofagus pumilio (lenga)",
        "LATI_LAUSEM" to "Laurelia sempervirens (laurel chileno)",
        "LATI_LAUPHI" to "Laureliopsis philippiana (tepa)",
        "LATI_DRIWIN" to "Drimys winteri (canelo)",
        "LATI_SCHBAL" to "Schinopsis balansae (quebracho colorado chaqueño)",
        "LATI_SCHLOR" to "Schinopsis lorentzii (quebracho colorado santiagueño)",
        "LATI_ASPQBL" to "Aspidosperma quebracho-blanco (quebracho blanco)",
        "LATI_COPLAN" to "Copaifera langsdorffii (copaíba)",
        "LATI_COPTRA" to "Copaifera trapezifolia (pau óleo)",
        "LATI_CARLEG" to "Cariniana legalis (jequitibá-rosa)",
        "LATI_CAREST" to "Cariniana estrellensis (jequitibá-branco)",
        "LATI_CENTOM" to "Centrolobium tomentosum (araribá)",
        "LATI_ENTCON" to "Enterolobium contortisiliquum (timbó)",
        "LATI_PELDUB" to "Peltophorum dubium (canafístula)",
        "LATI_MACSCL" to "Machaerium scleroxylon (caviúna)",
        "LATI_OCOPUB" to "Ocotea puberula (canela-guaicá)",
        "LATI_MYRURU" to "Myracrodruon urundeuva (aroeira / urunday)",
        "LATI_ANACOL" to "Anadenanthera colubrina (angico)",
        "LATI_MIMSCA" to "Mimosa scabrella (bracatinga)",
        "LATI_SALHUM" to "Salix humboldtiana (sauce criollo)",
        // Códigos genéricos de respaldo.
        "LAT" to "Latifoliada genérica",
        "OTRA" to "Otra especie (escribir nombre)"
    )

    /**
     * One parsed catalogue entry. searchText is the normalized, space-joined text of the code,
     * names, authorship, taxonomy, vernacular names, aliases and synonyms. The normalized fields
     * default to empty strings, but inicializar always fills them, and the ranking in both search
     * functions depends on them.
     */
    data class SpeciesDetail(
        val code: String,
        val scientificName: String,
        val scientificNameAuthorship: String,
        val commonNames: List<String>,
        val genus: String,
        val specificEpithet: String,
        val family: String,
        val aliases: List<String>,
        val synonyms: List<String>,
        val sourceTaxonId: String,
        val sourceDataset: String,
        val priority: Int,
        internal val searchText: String,
        internal val normalizedCode: String = "",
        internal val normalizedScientificName: String = "",
        internal val normalizedGenus: String = ""
    )

    /**
     * Extra names keyed by legacy code, consulted only by the fallback branches of buscar and
     * buscarCatalogoCompleto. Some names appear under more than one code, such as pochote or
     * quebracho colorado, so a single query can match several species.
     */
    val aliases: Map<String, List<String>> = mapOf(
        "LATI_MYRBAL" to listOf("balsamo", "bálsamo"),
        "LATI_PACQUI" to listOf("cedro espino", "pochote", "Bombacopsis quinata"),
        "LATI_HANGUA" to listOf("guayacan", "guayacán", "Tabebuia guayacan"),
        "LATI_PLAPIN" to listOf("quira"),
        "LATI_CARGUI" to listOf("bateo", "tangare", "tangaré", "cedro bateo", "andiroba"),
        "LATI_VATSPP" to listOf("amargo amargo", "Vatairea"),
        "LATI_PRICOP" to listOf("cativo"),
        "LATI_COPARO" to listOf("cabimo"),
        "LATI_CAMPAN" to listOf("orey"),
        "LATI_CEIPEN" to listOf("ceiba", "pochote"),
        "LATI_HANCHR" to listOf("cortes amarillo", "cortés amarillo", "guayacan", "guayacán"),
        "LATI_NOTALP" to listOf("rauli", "raulí"),
        "LATI_NOTDOM" to listOf("coihue", "coigüe"),
        "LATI_NOTOBL" to listOf("roble", "roble pellin", "roble pellín"),
        "LATI_NOTPUM" to listOf("lenga"),
        "LATI_LAUSEM" to listOf("laurel", "laurel chileno"),
        "LATI_LAUPHI" to listOf("tepa"),
        "LATI_DRIWIN" to listOf("canelo"),
        "LATI_SCHBAL" to listOf("quebracho colorado", "quebracho chaqueño"),
        "LATI_SCHLOR" to listOf("quebracho colorado", "quebracho santiagueño"),
        "LATI_ASPQBL" to listOf("quebracho blanco"),
        "LATI_COPLAN" to listOf("copaiba", "copaíba"),
        "LATI_COPTRA" to listOf("pau oleo", "pau óleo"),
        "LATI_CARLEG" to listOf("jequitiba rosa", "jequitibá rosa"),
        "LATI_CAREST" to listOf("jequitiba branco", "jequitibá branco"),
        "LATI_CENTOM" to listOf("arariba", "araribá"),
        "LATI_ENTCON" to listOf("timbo", "timbó", "oreja de negro"),
        "LATI_PELDUB" to listOf("canafistula", "canafístula", "ibira pita", "ibirá-pitá"),
        "LATI_MACSCL" to listOf("caviuna", "caviúna"),
        "LATI_OCOPUB" to listOf("canela guaica", "canela-guaicá"),
        "LATI_MYRURU" to listOf("aroeira", "urunday"),
        "LATI_ANACOL" to listOf("angico"),
        "LATI_MIMSCA" to listOf("bracatinga"),
        "LATI_SALHUM" to listOf("sauce criollo")
    )

    /**
     * An empty list means the canonical catalogue is not loaded, and every public function uses
     * this as its switch. Otherwise it holds the entries in JSON order.
     */
    @Volatile
    private var canonicalDetails: List<SpeciesDetail> = emptyList()

    /**
     * Lookup by exact trimmed code. Keys are unique because inicializar rejects documents with
     * duplicate codes.
     */
    @Volatile
    private var canonicalByCode: Map<String, SpeciesDetail> = emptyMap()

    /**
     * Code and short label for each canonical entry in file order, exposed through all.
     */
    @Volatile
    private var canonicalPairs: List<Pair<String, String>> = emptyList()

    /**
     * The same pairs in browse order, returned for empty queries and used by catalogSize.
     */
    @Volatile
    private var canonicalBrowsePairs: List<Pair<String, String>> = emptyList()

    /**
     * Most recently used code first, without duplicates and with at most RECENT_LIMIT entries.
     */
    @Volatile
    private var recentCodes: List<String> = emptyList()

    /**
     * Number of times recordUsage accepted each code. After decoding from the store it only holds
     * positive counts.
     */
    @Volatile
    internal var usageCounts: Map<String, Int> = emptyMap()

    /**
     * Set at most once, to the first non-null store passed to inicializar; later stores are
     * ignored.
     */
    @Volatile
    private var almacen: AlmacenDeCatalogo? = null

    /**
     * Caché LRU (32 entradas) de resultados de búsqueda completa por consulta normalizada.
     */
    private val searchCache = object : LinkedHashMap<String, List<Pair<String, String>>>(32, 0.75f, true) {
        // Access order is enabled, so reads count as use. Once an insert pushes the size past 32,
        // the least recently accessed query is evicted. LinkedHashMap is not synchronized itself,
        // so every access goes through synchronized(searchCache).
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Pair<String, String>>>?) = size > 32
    }

    /**
     * Returns the legacy pairs until a canonical catalogue has loaded, then the canonical pairs in
     * file order.
     */
    val all: List<Pair<String, String>> get() = canonicalPairs.ifEmpty { legacyAll }

    /**
     * True only after a canonical load that passed every check in inicializar.
     */
    val estaCargado: Boolean get() = canonicalDetails.isNotEmpty()

    /**
     * Can be called repeatedly. The store is attached on the first call that supplies one, and the
     * JSON is parsed only while no canonical catalogue exists. After a failed load, a later call
     * invokes the supplier again and retries. The lambda is not called at all once the catalogue
     * is present.
     */
    @Synchronized
    fun inicializar(almacenDeUso: AlmacenDeCatalogo?, jsonDelCatalogo: () -> String) {
        if (almacen == null && almacenDeUso != null) {
            almacen = almacenDeUso
            recentCodes = decodeRecent(almacenDeUso.leer(RECENT_KEY))
            usageCounts = decodeUsage(almacenDeUso.leer(USAGE_KEY))
        }

        // The recent and usage data above is still loaded on a call that arrives after the
        // catalogue, as long as it is the first call with a store.
        if (canonicalDetails.isNotEmpty()) return
        // Any exception here aborts the whole load: malformed JSON, a missing "entries", "code" or
        // "scientificNameAccepted", too few entries, or duplicate codes. The canonical fields stay
        // unchanged and the legacy list remains in use; the error is only logged.
        runCatching {
            val documento = JSONObject(jsonDelCatalogo())
            val entradas = documento.getJSONArray("entries")
            // A document with 9,999 entries is rejected outright rather than partly loaded.
            require(entradas.length() >= 10_000) { "Catálogo forestal incompleto" }
            // Capacity is preallocated to the entry count, because each JSON entry produces
            // exactly one SpeciesDetail.
            val nuevos = buildList(entradas.length()) {
                for (posicion in 0 until entradas.length()) {
                    val dato = entradas.getJSONObject(posicion)
                    // Only the "name" field of each vernacular-name object is kept. Blanks are
                    // dropped and repeats are removed, keeping the first one, so commonNames[0] is
                    // the first name listed.
                    val nombres = dato.optJSONArray("vernacularNames").stringValuesFromObjects("name")
                    val alias = dato.optJSONArray("aliases").stringValues()
                    val synonyms = dato.optJSONArray("synonyms").stringValues()
                    // Required field; getString throws when it is absent, which fails the whole
                    // load. Optional fields use optString and become empty strings.
                    val codigo = dato.getString("code").trim()
                    val cientifico = dato.getString("scientificNameAccepted").trim()
                    val authorship = dato.optString("scientificNameAuthorship").trim()
                    val genus = dato.optString("genus").trim()
                    val specificEpithet = dato.optString("specificEpithet").trim()
                    val family = dato.optString("family").trim()
                    // Normalizing the joined text once here lets the search functions use a plain
                    // contains on every query. For example, the alias "ibirá-pitá" is stored as
                    // "ibira-pita", so it matches the query "Ibira".
                    val busqueda = normalizar(
                        (
                            listOf(codigo, cientifico, authorship, genus, specificEpithet, family) +
                                nombres +
                                alias +
                                synonyms
                            )
                            .joinToString(" ")
                    )
                    // Missing priority defaults to 0, which puts the entry below any entry with a
                    // positive priority in both sort orders.
                    add(
                        SpeciesDetail(
                            code = codigo,
                            scientificName = cientifico,
                            scientificNameAuthorship = authorship,
                            commonNames = nombres,
                            genus = genus,
                            specificEpithet = specificEpithet,
                            family = family,
                            aliases = alias,
                            synonyms = synonyms,
                            sourceTaxonId = dato.optString("sourceTaxonId"),
                            sourceDataset = dato.optString("sourceDataset"),
                            priority = dato.optInt("priority", 0),
                            searchText = busqueda,
                            normalizedCode = normalizar(codigo),
                            normalizedScientificName = normalizar(cientifico),
                            normalizedGenus = normalizar(genus)
                        )
                    )
                }
            }
            // Compares trimmed codes. For example, 10,000 entries with 9,999 distinct codes fail
            // here, so canonicalByCode never silently keeps only one of two entries.
            require(nuevos.map { it.code }.toSet().size == nuevos.size) { "Códigos de especie duplicados" }
            // The canonical fields are assigned only after every entry parsed and both checks
            // passed.
            canonicalDetails = nuevos
            canonicalByCode = nuevos.associateBy { it.code }
            canonicalPairs = nuevos.map { it.code to it.shortLabel() }
            // Browse order puts higher priority first, then the accent-free lowercase scientific
            // name, then the code. For example, a priority 5 entry comes before any priority 0
            // entry, and "Ábies" sorts as "abies".
            canonicalBrowsePairs = nuevos.sortedWith(
                compareByDescending<SpeciesDetail> { it.priority }
                    .thenBy { normalizar(it.scientificName) }
                    .thenBy { it.code }
            ).map { it.code to it.shortLabel() }
        }.onFailure { error ->
            registrarError("No se pudo cargar el catálogo canónico; se conserva el básico", error)
        }
    }

    /**
     * Returns an empty list for a null array, meaning the key was absent. Elements are converted
     * with optString, then trimmed, and blank results are skipped.
     */
    private fun JSONArray?.stringValues(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (indice in 0 until length()) {
                optString(indice).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    /**
     * Elements that are not JSON objects are skipped. distinct keeps the first occurrence, so the
     * source order of names is preserved.
     */
    private fun JSONArray?.stringValuesFromObjects(key: String): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (indice in 0 until length()) {
                val obj = optJSONObject(indice) ?: continue
                obj.optString(key).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.distinct()
    }

    /**
     * Produces, for example, "Tectona grandis (teca)" from the first common name. With no common
     * names it falls back to the bare scientific name.
     */
    internal fun SpeciesDetail.shortLabel(): String {
        val nombre = commonNames.firstOrNull() ?: return scientificName
        return "$scientificName ($nombre)"
    }

    /**
     * Quita los diacríticos, pasa a minúsculas y recorta espacios.
     */
    internal fun normalizar(texto: String): String {
        // NFD splits "í" into "i" plus a combining accent, and removing \p{Mn} drops the accent,
        // so " Pícea" becomes "picea". Locale.ROOT keeps lowercasing independent of the device
        // language. Only the ends are trimmed; inner spaces stay as they are.
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim()
    }

    /**
     * The limit is clamped, so 0 becomes 1 and 500 becomes 100. The limit applies in both the
     * canonical and the legacy branch.
     */
    fun buscar(texto: String, limit: Int = 60): List<Pair<String, String>> {
        val consulta = normalizar(texto)
        val limite = limit.coerceIn(1, 100)

        if (canonicalDetails.isNotEmpty()) {
            // An empty or all-diacritic query returns the first entries in browse order, without
            // any ranking by recent use or usage.
            if (consulta.isEmpty()) return canonicalBrowsePairs.take(limite)
            // Rank counts down from the front of the recent list. For recent codes [A, B, C], A
            // gets 3, B gets 2 and C gets 1, and codes not in the list get 0.
            val recentRank = recentCodes.withIndex().associate { (index, code) -> code to recentCodes.size - index }

            // searchText already contains the code, genus and scientific name, so any substring of
            // them matches. The separate checks only short-circuit the common cases.
            return canonicalDetails.asSequence()
                .filter { detail ->
                    detail.normalizedCode.contains(consulta) ||
                        detail.normalizedGenus.contains(consulta) ||
                        detail.searchText.contains(consulta)
                }
                .sortedWith(
                    compareByDescending<SpeciesDetail> { it.priority }
                        .thenByDescending {
                            // Priority is compared before this score, so an exact code match on a
                            // priority 0 entry still ranks below any matching priority 1 entry.
                            // The score only orders entries within the same priority.
                            when {
                                it.normalizedCode == consulta -> 3
                                it.normalizedScientificName.startsWith(consulta) -> 2
                                it.normalizedGenus.startsWith(consulta) -> 1
                                else -> 0
                            }
                        }
                        .thenByDescending { recentRank[it.code] ?: 0 }
                        .thenByDescending { usageCounts[it.code] ?: 0 }
                        .thenBy { it.scientificName }
                )
                .take(limite)
                .map { it.code to it.shortLabel() }
                .toList()
        }

        // Legacy matching ignores case and compares the normalized query against the raw codes,
        // labels and aliases. Results keep list order without ranking. An empty query matches
        // everything, so the first limite entries are returned.
        return legacyAll.asSequence()
            .filter { (codigo, nombre) ->
                codigo.contains(consulta, ignoreCase = true) ||
                    nombre.contains(consulta, ignoreCase = true) ||
                    aliases[codigo].orEmpty().any { it.contains(consulta, ignoreCase = true) }
            }
            .take(limite)
            .toList()
    }

    /**
     * Returns every match without a limit and ranks differently from buscar. The kind of match
     * comes first, then usage count, recency, priority and scientific name, so an exact code match
     * always leads. Canonical results are cached per normalized query.
     */
    fun buscarCatalogoCompleto(texto: String): List<Pair<String, String>> {
        val consulta = normalizar(texto)
        if (canonicalDetails.isEmpty()) {
            // Unlike the legacy branch of buscar, this normalizes both sides, so the query
            // "maritimo" matches "Pinus pinaster (pino marítimo)". An empty query returns the
            // whole legacy list.
            return legacyAll.filter { (codigo, nombre) ->
                consulta.isEmpty() ||
                    normalizar(codigo).contains(consulta) ||
                    normalizar(nombre).contains(consulta) ||
                    aliases[codigo].orEmpty().any { normalizar(it).contains(consulta) }
            }
        }
        // Returns the full browse list itself, which is not cached because it is already
        // precomputed.
        if (consulta.isEmpty()) return canonicalBrowsePairs

        synchronized(searchCache) {
            // Cached lists are returned as stored, so repeated calls with the same normalized
            // query give the same list instance.
            searchCache[consulta]?.let { return it }
        }

        // Both maps are captured once, so the whole sort ranks against a single state even if
        // recordUsage runs in the meantime.
        val recentSnapshot = recentCodes
        val usageSnapshot = usageCounts
        val recentRank = recentSnapshot.withIndex().associate { (index, code) -> code to recentSnapshot.size - index }
        val resultado = canonicalDetails.asSequence()
            .filter { detail ->
                detail.normalizedCode.contains(consulta) ||
                    detail.normalizedScientificName.contains(consulta) ||
                    detail.normalizedGenus.contains(consulta) ||
                    detail.searchText.contains(consulta)
            }
            .sortedWith(
                compareByDescending<SpeciesDetail> {
                    when {
                        it.normalizedCode == consulta -> 3
                        it.normalizedScientificName.startsWith(consulta) -> 2
                        it.normalizedGenus.startsWith(consulta) -> 1
                        else -> 0
                    }
                }
                    .thenByDescending { usageSnapshot[it.code] ?: 0 }
                    .thenByDescending { recentRank[it.code] ?: 0 }
                    .thenByDescending { it.priority }
                    .thenBy { it.scientificName }
            )
            .map { it.code to it.shortLabel() }
            .toList()
        synchronized(searchCache) {
            // The result is cached only if neither field was reassigned during the computation.
            // recordUsage assigns new instances before it clears the cache under the same lock. So
            // a stale result either fails this identity check or is wiped by that clear, whichever
            // runs second.
            if (recentCodes === recentSnapshot && usageCounts === usageSnapshot) {
                searchCache[consulta] = resultado
            }
        }
        return resultado
    }

    /**
     * Counts canonical entries once they are loaded, and otherwise the legacy list.
     */
    val catalogSize: Int get() = canonicalBrowsePairs.size.takeIf { it > 0 } ?: legacyAll.size

    /**
     * Exact code lookup with no trimming. It returns null before a canonical load and for
     * legacy-only codes such as "LAT".
     */
    fun detailOf(code: String): SpeciesDetail? = canonicalByCode[code]

    /**
     * Returns an empty list until a canonical load succeeds.
     */
    fun todosLosDetalles(): List<SpeciesDetail> = canonicalDetails

    /**
     * Lists distinct non-blank family names in natural String order, which is case-sensitive. The
     * list is empty before a canonical load.
     */
    fun familias(): List<String> = canonicalDetails
        .mapNotNull { it.family.trim().takeIf(String::isNotBlank) }
        .distinct()
        .sorted()

    fun generos(): List<String> = canonicalDetails
        .mapNotNull { it.genus.trim().takeIf(String::isNotBlank) }
        .distinct()
        .sorted()

    /**
     * Ignores blank codes and "OTRA". Once the canonical catalogue is loaded it also ignores codes
     * it does not contain; before that, any non-blank code is accepted. Synchronized so that two
     * concurrent calls cannot lose each other's increments.
     */
    @Synchronized
    fun recordUsage(code: String) {
        val normalized = code.trim()
        if (normalized.isBlank()) return
        if (normalized == "OTRA") return
        if (canonicalByCode.isNotEmpty() && canonicalByCode[normalized] == null) return

        // Moves the code to the front. For example, recent [B, A, C] followed by recording A gives
        // [A, B, C].
        val nextRecent = listOf(normalized) + recentCodes.filterNot { it == normalized }
        val cappedRecent = nextRecent.take(RECENT_LIMIT)
        // The counter is built on a copy, so readers holding the previous map never see it change.
        // A count of 2 becomes 3.
        val nextUsage = usageCounts.toMutableMap().also { counts ->
            counts[normalized] = (counts[normalized] ?: 0) + 1
        }

        // Both fields are reassigned before the cache is cleared, which the identity check in
        // buscarCatalogoCompleto relies on.
        recentCodes = cappedRecent
        usageCounts = nextUsage.toMap()

        // Invalida la caché de búsqueda porque el ranking por uso cambió.
        synchronized(searchCache) { searchCache.clear() }

        // Persists only when a store was attached, writing the whole recent list and every counter
        // in one call.
        almacen?.guardar(
            mapOf(
                RECENT_KEY to encodeRecent(cappedRecent),
                USAGE_KEY to encodeUsage(nextUsage)
            )
        )
    }

    /**
     * Joins scientific name, first common name, genus, epithet, family and code with " · ". A
     * missing common name is replaced by a fixed placeholder, while empty taxonomy fields leave
     * empty segments. Unknown codes fall back to nombreDe.
     */
    fun etiquetaBusquedaDe(code: String): String {
        val detail = canonicalByCode[code] ?: return nombreDe(code)
        val common = detail.commonNames.firstOrNull() ?: "Sin nombre común registrado"
        return "${detail.scientificName} · $common · ${detail.genus} · ${detail.specificEpithet} · ${detail.family} · ${detail.code}"
    }

    /**
     * Resolves in order: the canonical short label, then the legacy label, then the code itself,
     * so the result is never empty for a non-empty code.
     */
    fun nombreDe(codigo: String): String {
        canonicalByCode[codigo]?.let { return it.shortLabel() }
        return legacyAll.firstOrNull { it.first == codigo }?.second ?: codigo
    }

    /**
     * Splits on "|", trims each piece and drops blanks. For example, "A| B||C" gives [A, B, C],
     * and a null or empty value gives an empty list. It does not deduplicate or cap the list.
     */
    private fun decodeRecent(raw: String?): List<String> =
        raw.orEmpty()
            .split('|')
            .mapNotNull { item -> item.trim().takeIf(String::isNotBlank) }

    /**
     * Keeps only positive integer counts. optInt turns values that cannot be read as numbers into
     * 0, which is then dropped. Unparseable JSON yields an empty map instead of throwing.
     */
    private fun decodeUsage(raw: String?): Map<String, Int> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    json.optInt(key, 0).takeIf { it > 0 }?.let { put(key, it) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * The inverse of decodeRecent, joining codes with "|".
     */
    private fun encodeRecent(values: List<String>): String = values.joinToString("|")

    /**
     * Writes only positive counts, matching what decodeUsage keeps when reading them back.
     */
    private fun encodeUsage(values: Map<String, Int>): String {
        val json = JSONObject()
        values.forEach { (key, value) ->
            if (value > 0) json.put(key, value)
        }
        return json.toString()
    }
}
