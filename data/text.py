#!/usr/bin/env python3
"""Generates the game's text and table data (run from the repo root: python3 data/text.py).

Writes to src/main/resources/game/:
  D2  text directory, menu sequences and race tables (6805 bytes):
        0..5807   zeros (not read by the code)
        5808      u8  file number of the language-name bank (D4)
        5809      u8  string count of text bank 0, then 5 x {u8 file, int16 LE offset} (languages 0..4)
        5825      u8  string count of text bank 1, then 5 x {u8 file, int16 LE offset}
        5841      19 menu/page sequences: int16 LE count, then count x int16 LE entry (bank<<10 | index),
                  zero padding up to 5969
        5969      steerSteps[8]    int32 LE: steering step / counter-steer step per kart class 0..3
        6001      speedTable[80]   int32 LE: speed rows of 10 (rows 0..3 kart class, 4..7 off-screen rank)
        6321      sineTable[256]   bytes: half-wave sine, round(100*sin(pi*i/256))
        6577      raceKeyMap[35]   int32 LE: race key map (button index -> key bits)
        6717      behindScaleTable[9] int32 LE: catch-up percent per level (AI far behind)
        6753      aheadScaleTable[9]  int32 LE: slow-down percent per level (AI far ahead)
        6789      itemTable[4][4]  bytes: item per rank (row) and random column
  D4  the five language names (bank -2), NUL-terminated, Latin-1
  D5..D9  text of English, French, German, Spanish, Italian: bank 0 strings from offset 0, then
          bank 1 strings; every string NUL-terminated, one Latin-1 byte per char.

Text conventions of the game's text drawer (drawWrappedText):
  words split on ' ' only; '@' at the start of a word breaks the line ('@@' leaves a blank line);
  '&N' (N = 1..7) at the start of a word inserts label N; any other '&' crashes the game;
  byte 0xA7 ('\xa7') is a non-breaking space drawn as a space.
In this file a '\n' in a string is written out as ' @' (and '\n\n' as ' @@'), so every '@' starts a word.
All text is written fresh for this project.
"""

import math
import os
import re
import struct

OUT = os.path.join("src", "main", "resources", "game")

NBSP = "\xa7"  # drawn as a space, but keeps the neighbouring words on one line

LANG_NAMES = ["English", "Fran\xe7ais", "Deutsch", "Espa\xf1ol", "Italiano"]
NAMES_FILE = 4           # D4 holds the language names
FIRST_LANG_FILE = 5      # D5..D9 hold the languages 0..4

# Characters: the same names in every language (index 48..51 of bank 1, character 0..3).
CHARACTERS = ["Pip", "Rosa", "Grum", "Zeta"]

# Name entry: letters for keys 0..9 (bank 1 idx 8..17) and the up/down list (idx 7).
# Plain ASCII only: the record store keeps each name char as a signed byte and reads it back
# sign-extended, so letters above 127 would not survive a restart.
KEY_LETTERS = ["0", "1-.", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"]
CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-."

BANK0_COUNT = 31
BANK1_COUNT = 71

# ---------------------------------------------------------------------------------------------
# Text. Bank 0: soft keys, menus, pages. Bank 1: titles, names, confirmations, labels.
# ---------------------------------------------------------------------------------------------
TEXT = {}

TEXT["en"] = {
    "b0": {
        0: "Critter Kart Rally",
        1: "Start",
        2: "Menu",
        3: "Select",
        4: "Back",
        5: "Yes",
        6: "No",
        7: "Quit",
        8: "Play",
        9: "Options",
        10: "Help",
        11: "Exit",
        12: "Single race",
        13: "Cup",
        14: "Best times",
        15: "Controls",
        16: "How to play",
        17: "Language",
        18: "Sound",
        19: "About",
        20: "Resume",
        21: "Restart",
        22: "Quit race",
        23: "Exit game",
        24: "CONTROLS\n\nUp: speed up\nDown: brake\nLeft, right: steer\nJoystick press: jump\n"
            "Left soft key, 5 or #: use item\nRight soft key: pause\n\n"
            "Keys 2, 4, 6 and 8 also drive the kart.\n\n"
            "Tip: press up just as the lights go out for a rocket start!",
        25: "CRITTER KART RALLY\nVersion &2\n\nFour racing critters, three worlds, nine tracks.\n\n"
            "Press Select to see the credits.",
        26: "CREDITS\n\nCode, text and simple graphics were made for this project.\n\n"
            "Thanks for playing!",
        27: "HOW TO PLAY\n\nRace three laps against three rivals. Be first over the line!\n\n"
            "Cup: race the three tracks of one world. Places earn 6, 4, 2 and 0 points. "
            "Win the cup to open the next world.\n\n"
            "Single race: practise on any open track and set best times.\n\n"
            "Press Select for more.",
        28: "ITEMS AND TRACKS\n\nDrive through an item box to spin the roulette. "
            "The item key stops it, then uses your item:\n"
            "- shot: flies ahead\n- trap: dropped behind you\n- storm: hits every rival\n"
            "- shield: keeps you safe\n- triple shot: three shots in a row\n\n"
            "Rings give a burst of speed, big rings an even bigger one. "
            "Jump over holes and water, or you will fall in!\n\n"
            "Press Select to go back.",
        29: "CUP LOST\n\nYou did not finish first this time. Practise and try again!",
        30: "CUP WON!\n\nWell done, you are the champion of this world!",
    },
    "b1": {
        1: "Cup",
        5: "Results",
        18: "Language",
        24: "Play sound?",
        47: "CHAMPIONS!\nAll three cups are yours. Pip, Rosa, Grum and Zeta salute you!\n"
            "Thanks for playing!",
        53: "NEW WORLD OPEN! ",
        56: "Pick it in the Cup menu and race on.",
        57: "New record! Name?",
        62: "Quit the cup?",
        63: "Quit the race?",
        64: "Exit the game?",
        65: "Clover Hills",
        66: "Dust Canyon",
        67: "Frost Peak",
        68: "pts",
        69: "Enter your name",
        70: "Loading...",
    },
}

N = NBSP
TEXT["fr"] = {
    "b0": {
        0: "Critter Kart Rally",
        1: "D\xe9marrer",
        2: "Menu",
        3: "Choisir",
        4: "Retour",
        5: "Oui",
        6: "Non",
        7: "Quitter",
        8: "Jouer",
        9: "Options",
        10: "Aide",
        11: "Quitter",
        12: "Course simple",
        13: "Coupe",
        14: "Records",
        15: "Commandes",
        16: "Comment jouer",
        17: "Langue",
        18: "Son",
        19: "\xc0 propos",
        20: "Reprendre",
        21: "Recommencer",
        22: "Abandonner",
        23: "Quitter le jeu",
        24: f"COMMANDES\n\nHaut{N}: acc\xe9l\xe9rer\nBas{N}: freiner\nGauche, droite{N}: tourner\n"
            f"Appui joystick{N}: sauter\nTouche gauche, 5 ou #{N}: objet\nTouche droite{N}: pause\n\n"
            f"Les touches 2, 4, 6 et 8 pilotent aussi le kart.\n\n"
            f"Astuce{N}: appuyez sur haut quand les feux s'\xe9teignent pour un d\xe9part fus\xe9e{N}!",
        25: f"CRITTER KART RALLY\nVersion &2\n\nQuatre bestioles pilotes, trois mondes, neuf circuits.\n\n"
            f"Appuyez sur Choisir pour voir les cr\xe9dits.",
        26: f"CR\xc9DITS\n\nCode, textes et graphismes simples cr\xe9\xe9s pour ce projet.\n\n"
            f"Merci d'avoir jou\xe9{N}!",
        27: f"COMMENT JOUER\n\nFaites trois tours contre trois rivaux. Passez la ligne en premier{N}!\n\n"
            f"Coupe{N}: courez les trois circuits d'un monde. Les places rapportent 6, 4, 2 et 0 points. "
            f"Gagnez la coupe pour ouvrir le monde suivant.\n\n"
            f"Course simple{N}: entra\xeenez-vous sur un circuit ouvert et battez les records.\n\n"
            f"Appuyez sur Choisir pour la suite.",
        28: f"OBJETS ET PISTES\n\nTraversez une bo\xeete \xe0 objets pour lancer la roulette. "
            f"La touche objet l'arr\xeate, puis utilise l'objet{N}:\n"
            f"- tir{N}: part devant\n- pi\xe8ge{N}: l\xe2ch\xe9 derri\xe8re vous\n"
            f"- orage{N}: frappe tous les rivaux\n- bouclier{N}: vous prot\xe8ge\n"
            f"- triple tir{N}: trois tirs de suite\n\n"
            f"Les anneaux donnent un coup de vitesse, les grands anneaux encore plus. "
            f"Sautez par-dessus les trous et l'eau, sinon vous tombez{N}!\n\n"
            f"Appuyez sur Choisir pour revenir.",
        29: f"COUPE PERDUE\n\nVous n'avez pas fini premier cette fois. Entra\xeenez-vous et r\xe9essayez{N}!",
        30: f"COUPE GAGN\xc9E{N}!\n\nBravo, vous \xeates le champion de ce monde{N}!",
    },
    "b1": {
        1: "Coupe",
        5: "R\xe9sultats",
        18: "Langue",
        24: f"Activer le son{N}?",
        47: f"CHAMPIONS{N}!\nLes trois coupes sont \xe0 vous. Pip, Rosa, Grum et Zeta vous saluent{N}!\n"
            f"Merci d'avoir jou\xe9{N}!",
        53: f"NOUVEAU MONDE{N}! ",
        56: "Choisissez-le dans le menu Coupe.",
        57: f"Record{N}! Votre nom{N}:",
        62: f"Quitter la coupe{N}?",
        63: f"Quitter la course{N}?",
        64: f"Quitter le jeu{N}?",
        65: "Pr\xe9s fleuris",
        66: "Canyon ocre",
        67: "Pic gel\xe9",
        68: "pts",
        69: "Entrez votre nom",
        70: "Chargement...",
    },
}

TEXT["de"] = {
    "b0": {
        0: "Critter Kart Rally",
        1: "Start",
        2: "Men\xfc",
        3: "W\xe4hlen",
        4: "Zur\xfcck",
        5: "Ja",
        6: "Nein",
        7: "Beenden",
        8: "Spielen",
        9: "Optionen",
        10: "Hilfe",
        11: "Beenden",
        12: "Einzelrennen",
        13: "Pokal",
        14: "Bestzeiten",
        15: "Steuerung",
        16: "Spielanleitung",
        17: "Sprache",
        18: "Ton",
        19: "Info",
        20: "Weiter",
        21: "Neustart",
        22: "Rennen beenden",
        23: "Spiel beenden",
        24: "STEUERUNG\n\nHoch: Gas geben\nRunter: bremsen\nLinks, rechts: lenken\n"
            "Joystick dr\xfccken: springen\nLinke Softtaste, 5 oder #: Extra\nRechte Softtaste: Pause\n\n"
            "Die Tasten 2, 4, 6 und 8 steuern ebenfalls.\n\n"
            "Tipp: Dr\xfcck Hoch, wenn die Ampel ausgeht, f\xfcr einen Raketenstart!",
        25: "CRITTER KART RALLY\nVersion &2\n\nVier flinke Tiere, drei Welten, neun Strecken.\n\n"
            "Dr\xfcck W\xe4hlen f\xfcr die Mitwirkenden.",
        26: "MITWIRKENDE\n\nCode, Texte und einfache Grafiken wurden f\xfcr dieses Projekt erstellt.\n\n"
            "Danke f\xfcrs Spielen!",
        27: "SO WIRD GESPIELT\n\nFahr drei Runden gegen drei Gegner. Sei als Erster im Ziel!\n\n"
            "Pokal: Fahr die drei Strecken einer Welt. Die Pl\xe4tze bringen 6, 4, 2 und 0 Punkte. "
            "Gewinn den Pokal, um die n\xe4chste Welt zu \xf6ffnen.\n\n"
            "Einzelrennen: \xdcbe auf jeder offenen Strecke und fahr Bestzeiten.\n\n"
            "Dr\xfcck W\xe4hlen f\xfcr mehr.",
        28: "EXTRAS UND STRECKEN\n\nFahr durch eine Extra-Box, um das Gl\xfccksrad zu drehen. "
            "Die Extra-Taste stoppt es und setzt dann dein Extra ein:\n"
            "- Schuss: fliegt nach vorn\n- Falle: bleibt hinter dir liegen\n"
            "- Gewitter: trifft alle Gegner\n- Schild: sch\xfctzt dich\n"
            "- Dreierschuss: drei Sch\xfcsse nacheinander\n\n"
            "Ringe geben einen Schub, gro\xdfe Ringe einen noch gr\xf6\xdferen. "
            "Spring \xfcber L\xf6cher und Wasser, sonst f\xe4llst du hinein!\n\n"
            "Dr\xfcck W\xe4hlen f\xfcr zur\xfcck.",
        29: "POKAL VERLOREN\n\nDiesmal hat es nicht f\xfcr Platz 1 gereicht. \xdcbe und versuch es noch einmal!",
        30: "POKAL GEWONNEN!\n\nSuper, du bist der Champion dieser Welt!",
    },
    "b1": {
        1: "Pokal",
        5: "Ergebnis",
        18: "Sprache",
        24: "Ton einschalten?",
        47: "CHAMPIONS!\nAlle drei Pokale geh\xf6ren dir. Pip, Rosa, Grum und Zeta jubeln dir zu!\n"
            "Danke f\xfcrs Spielen!",
        53: "NEUE WELT OFFEN! ",
        56: "W\xe4hl sie im Pokal-Men\xfc.",
        57: "Rekord! Dein Name?",
        62: "Pokal beenden?",
        63: "Rennen beenden?",
        64: "Spiel beenden?",
        65: "Kleeh\xfcgel",
        66: "Staubtal",
        67: "Frostgipfel",
        68: "Pkt.",
        69: "Name eingeben",
        70: "L\xe4dt...",
    },
}

TEXT["es"] = {
    "b0": {
        0: "Critter Kart Rally",
        1: "Empezar",
        2: "Men\xfa",
        3: "Elegir",
        4: "Atr\xe1s",
        5: "S\xed",
        6: "No",
        7: "Salir",
        8: "Jugar",
        9: "Opciones",
        10: "Ayuda",
        11: "Salir",
        12: "Carrera \xfanica",
        13: "Copa",
        14: "Mejores tiempos",
        15: "Controles",
        16: "C\xf3mo jugar",
        17: "Idioma",
        18: "Sonido",
        19: "Acerca de",
        20: "Continuar",
        21: "Reiniciar",
        22: "Abandonar",
        23: "Salir del juego",
        24: "CONTROLES\n\nArriba: acelerar\nAbajo: frenar\nIzquierda, derecha: girar\n"
            "Pulsar joystick: saltar\nTecla izquierda, 5 o #: objeto\nTecla derecha: pausa\n\n"
            "Las teclas 2, 4, 6 y 8 tambi\xe9n conducen.\n\n"
            "Consejo: pulsa arriba justo cuando se apaguen las luces para salir como un cohete.",
        25: "CRITTER KART RALLY\nVersi\xf3n &2\n\nCuatro bichos pilotos, tres mundos, nueve circuitos.\n\n"
            "Pulsa Elegir para ver los cr\xe9ditos.",
        26: "CR\xc9DITOS\n\nC\xf3digo, textos y gr\xe1ficos sencillos creados para este proyecto.\n\n"
            "\xa1Gracias por jugar!",
        27: "C\xd3MO JUGAR\n\nDa tres vueltas contra tres rivales. \xa1Cruza la meta el primero!\n\n"
            "Copa: corre los tres circuitos de un mundo. Los puestos dan 6, 4, 2 y 0 puntos. "
            "Gana la copa para abrir el mundo siguiente.\n\n"
            "Carrera \xfanica: practica en cualquier circuito abierto y logra los mejores tiempos.\n\n"
            "Pulsa Elegir para seguir.",
        28: "OBJETOS Y PISTAS\n\nAtraviesa una caja de objetos para girar la ruleta. "
            "La tecla de objeto la detiene y despu\xe9s usa el objeto:\n"
            "- disparo: sale hacia delante\n- trampa: queda detr\xe1s de ti\n"
            "- tormenta: golpea a todos los rivales\n- escudo: te protege\n"
            "- disparo triple: tres disparos seguidos\n\n"
            "Los aros dan un impulso de velocidad y los aros grandes, uno mayor. "
            "\xa1Salta los agujeros y el agua o caer\xe1s dentro!\n\n"
            "Pulsa Elegir para volver.",
        29: "COPA PERDIDA\n\nEsta vez no has ganado. \xa1Practica y vuelve a intentarlo!",
        30: "\xa1COPA GANADA!\n\n\xa1Muy bien, eres el campe\xf3n de este mundo!",
    },
    "b1": {
        1: "Copa",
        5: "Resultados",
        18: "Idioma",
        24: "\xbfActivar el sonido?",
        47: "\xa1CAMPEONES!\nLas tres copas son tuyas. \xa1Pip, Rosa, Grum y Zeta te aplauden!\n"
            "\xa1Gracias por jugar!",
        53: "\xa1NUEVO MUNDO ABIERTO! ",
        56: "El\xedgelo en el men\xfa Copa.",
        57: "\xa1R\xe9cord! Tu nombre:",
        62: "\xbfDejar la copa?",
        63: "\xbfDejar la carrera?",
        64: "\xbfSalir del juego?",
        65: "Lomas Tr\xe9bol",
        66: "Ca\xf1\xf3n Polvo",
        67: "Pico Helado",
        68: "ptos",
        69: "Escribe tu nombre",
        70: "Cargando...",
    },
}

TEXT["it"] = {
    "b0": {
        0: "Critter Kart Rally",
        1: "Inizia",
        2: "Menu",
        3: "Scegli",
        4: "Indietro",
        5: "S\xec",
        6: "No",
        7: "Esci",
        8: "Gioca",
        9: "Opzioni",
        10: "Aiuto",
        11: "Esci",
        12: "Gara singola",
        13: "Coppa",
        14: "Record",
        15: "Comandi",
        16: "Come giocare",
        17: "Lingua",
        18: "Audio",
        19: "Info",
        20: "Riprendi",
        21: "Ricomincia",
        22: "Abbandona gara",
        23: "Esci dal gioco",
        24: "COMANDI\n\nSu: accelera\nGi\xf9: frena\nSinistra, destra: sterza\nPremi il joystick: salta\n"
            "Tasto sinistro, 5 o #: oggetto\nTasto destro: pausa\n\n"
            "Anche i tasti 2, 4, 6 e 8 guidano il kart.\n\n"
            "Consiglio: premi su appena si spengono le luci per una partenza a razzo!",
        25: "CRITTER KART RALLY\nVersione &2\n\nQuattro animaletti piloti, tre mondi, nove piste.\n\n"
            "Premi Scegli per i riconoscimenti.",
        26: "CREDITI\n\nCodice, testi e grafica semplice creati per questo progetto.\n\n"
            "Grazie per aver giocato!",
        27: "COME GIOCARE\n\nFai tre giri contro tre rivali. Taglia il traguardo per primo!\n\n"
            "Coppa: corri le tre piste di un mondo. I piazzamenti danno 6, 4, 2 e 0 punti. "
            "Vinci la coppa per aprire il mondo successivo.\n\n"
            "Gara singola: allenati su ogni pista aperta e stabilisci i record.\n\n"
            "Premi Scegli per continuare.",
        28: "OGGETTI E PISTE\n\nPassa in una scatola oggetti per far girare la ruota. "
            "Il tasto oggetto la ferma e poi usa l'oggetto:\n"
            "- colpo: vola in avanti\n- trappola: resta dietro di te\n"
            "- tempesta: colpisce tutti i rivali\n- scudo: ti protegge\n"
            "- colpo triplo: tre colpi di fila\n\n"
            "Gli anelli danno una spinta, quelli grandi una spinta maggiore. "
            "Salta le buche e l'acqua, o ci cadrai dentro!\n\n"
            "Premi Scegli per tornare.",
        29: "COPPA PERSA\n\nQuesta volta non hai vinto. Allenati e riprova!",
        30: "COPPA VINTA!\n\nBravo, sei il campione di questo mondo!",
    },
    "b1": {
        1: "Coppa",
        5: "Risultati",
        18: "Lingua",
        24: "Attivare l'audio?",
        47: "CAMPIONI!\nLe tre coppe sono tue. Pip, Rosa, Grum e Zeta ti applaudono!\n"
            "Grazie per aver giocato!",
        53: "NUOVO MONDO APERTO! ",
        56: "Sceglilo nel menu Coppa.",
        57: "Record! Il tuo nome?",
        62: "Lasciare la coppa?",
        63: "Lasciare la gara?",
        64: "Uscire dal gioco?",
        65: "Colli Fioriti",
        66: "Canyon Ocra",
        67: "Picco Gelato",
        68: "punti",
        69: "Scrivi il tuo nome",
        70: "Caricamento...",
    },
}

LANGS = ["en", "fr", "de", "es", "it"]   # language order 0..4


def common_bank1():
    """Bank 1 entries that are the same in every language."""
    d = {7: CHAR_LIST, 28: "&1", 29: "&2", 30: "&3", 31: "&4", 32: "&5"}
    for k, letters in enumerate(KEY_LETTERS):
        d[8 + k] = letters
    for c, name in enumerate(CHARACTERS):
        d[48 + c] = name
    return d


def breaks(s):
    """'\n' -> ' @', '\n\n' -> ' @@': each '@' starts a word, as the text drawer needs."""
    return re.sub(r"\n+", lambda m: " " + "@" * len(m.group()), s)


def check_string(s, where):
    assert "\x00" not in s, where
    s.encode("latin-1")  # raises if a char is outside Latin-1
    words = s.split(" ")
    for w in words:
        if "&" in w:
            # only "&1".."&7" at the start of a word, not followed by another digit
            assert re.match(r"&[1-7](?![0-9])", w) and "&" not in w[1:], (where, w)
        if "@" in w:
            assert "@" not in w.lstrip("@"), (where, "an '@' must start a word: " + w)


def bank_strings(lang, bank):
    src = dict(TEXT[lang]["b%d" % bank])
    count = BANK0_COUNT if bank == 0 else BANK1_COUNT
    if bank == 1:
        for k, v in common_bank1().items():
            assert k not in src, (lang, k)
            src[k] = v
    assert max(src) < count, (lang, bank)
    out = []
    for i in range(count):
        s = breaks(src.get(i, ""))
        check_string(s, "%s bank %d idx %d" % (lang, bank, i))
        out.append(s)
    return out


def encode_strings(strings):
    return b"".join(s.encode("latin-1") + b"\x00" for s in strings)


# ---------------------------------------------------------------------------------------------
# Menu sequences (D2 @ 5841): entry = bank << 10 | index.
# ---------------------------------------------------------------------------------------------
def b0(i):
    return i


def b1(i):
    return 0x400 | i


SEQUENCES = [
    [b0(8), b0(9), b0(10), b0(11)],            # 0  main menu: play, options, help, exit
    [b0(12), b0(13), b0(14)],                   # 1  mode menu: single race, cup, best times
    [b0(15), b0(16)],                           # 2  help menu: controls (page 5), how to play (page 8)
    [b0(17), b0(18), b0(19)],                   # 3  options: language, sound, about (page 6)
    [],                                         # 4  unused
    [b0(24)],                                   # 5  page 5: controls
    [b0(25)],                                   # 6  page 6: about (&2 = version)
    [b0(26)],                                   # 7  page 7: credits
    [b0(27)],                                   # 8  page 8: how to play
    [b0(28)],                                   # 9  page 9: items and tracks
    [],                                         # 10 unused
    [],                                         # 11 unused
    [b0(29)],                                   # 12 page 12: cup lost
    [b0(30)],                                   # 13 page 13: cup won
    [b0(20), b0(21), b0(22), b0(23)],           # 14 pause: resume, restart, quit race, exit game
    [],                                         # 15 unused
    [b1(28), b1(29), b1(30), b1(31), b1(32)],   # 16 label items "&1".."&5" (also page 16, unlock)
    [],                                         # 17 unused
    [],                                         # 18 unused
]

# ---------------------------------------------------------------------------------------------
# Race tables.
# ---------------------------------------------------------------------------------------------
# Kart class = character 0..3 (statDivisors in the code: 0 all-round, 1 quick start,
# 2 good handling, 3 high top speed).
COEFFICIENTS = [
    0x600, 0x400,   # class 0: steering step per tick, extra step when steering back
    0x580, 0x380,   # class 1
    0x780, 0x500,   # class 2
    0x500, 0x380,   # class 3
]

# Rows of 10: accel, cap, ring accel, ring cap, big-ring accel, big-ring cap, 4 unused.
# Gain per tick = accel / ((speed >> 8) + 1); speed is clamped to 0..3072.
SPEED_ROWS = [
    [1024, 2560, 1536, 2944, 2048, 3072],   # class 0
    [1280, 2560, 1792, 2944, 2304, 3072],   # class 1
    [1024, 2432, 1536, 2880, 2048, 3072],   # class 2
    [896, 2752, 1408, 3008, 1920, 3072],    # class 3
    [1024, 2432, 1536, 2880, 2048, 3072],   # off-screen, rank 0 (leading)
    [1024, 2496, 1536, 2944, 2048, 3072],   # rank 1
    [1024, 2560, 1536, 2944, 2048, 3072],   # rank 2
    [1024, 2624, 1536, 3008, 2048, 3072],   # rank 3 (last)
]

# Race key map, button index (mapKeyToButton) -> key bits tested by the race code:
# 0x01 steer left, 0x02 steer right, 0x04 accelerate (and rocket start), 0x08 brake,
# 0x10 jump, 0x20 stop roulette / use item, 0x80 pause.
RACE_KEYS = [0] * 35
RACE_KEYS[2] = 0x04    # digit 2 = up
RACE_KEYS[4] = 0x01    # digit 4 = left
RACE_KEYS[5] = 0x20    # digit 5 = use item
RACE_KEYS[6] = 0x02    # digit 6 = right
RACE_KEYS[8] = 0x08    # digit 8 = down
RACE_KEYS[11] = 0x20   # '#' = use item
RACE_KEYS[15] = 0x20   # left soft key (-1) = use item
RACE_KEYS[16] = 0x80   # right soft key (-4) = pause
RACE_KEYS[18] = 0x04   # joystick up (-59)
RACE_KEYS[19] = 0x08   # joystick down (-60)
RACE_KEYS[20] = 0x01   # joystick left (-61)
RACE_KEYS[21] = 0x02   # joystick right (-62)
RACE_KEYS[23] = 0x04   # game action UP
RACE_KEYS[24] = 0x08   # game action DOWN
RACE_KEYS[25] = 0x01   # game action LEFT
RACE_KEYS[26] = 0x02   # game action RIGHT
RACE_KEYS[27] = 0x10   # game action FIRE (joystick press) = jump

# Per level 0..8: percent added to an AI kart's cap when far behind the player (catch-up) ...
HANDLING = [10, 12, 14, 16, 18, 20, 22, 25, 28]
# ... and when far ahead of the player (negative = it eases off).
GRIP = [-20, -18, -15, -12, -10, -8, -5, -3, 0]

# Item per rank (row 0 = leading) and random column (0..3, drawn 39/38/32/19 of 128):
# 1 shot, 2 trap, 3 storm, 4 shield.
BEHAVIOR = [
    [2, 2, 4, 1],
    [1, 2, 4, 3],
    [1, 4, 3, 2],
    [1, 3, 4, 1],
]


def le_ints(values):
    return b"".join(struct.pack("<i", v) for v in values)


def build():
    os.makedirs(OUT, exist_ok=True)

    # Text files.
    dir_entries = {0: [], 1: []}
    for li, lang in enumerate(LANGS):
        data0 = encode_strings(bank_strings(lang, 0))
        data1 = encode_strings(bank_strings(lang, 1))
        fileno = FIRST_LANG_FILE + li
        assert len(data0) <= 32767
        dir_entries[0].append((fileno, 0))
        dir_entries[1].append((fileno, len(data0)))
        with open(os.path.join(OUT, "D%d" % fileno), "wb") as f:
            f.write(data0 + data1)
    for s in LANG_NAMES:
        check_string(s, "language name")
    with open(os.path.join(OUT, "D%d" % NAMES_FILE), "wb") as f:
        f.write(encode_strings(LANG_NAMES))

    # D2.
    d2 = bytearray(5808)
    d2.append(NAMES_FILE)
    for bank, count in ((0, BANK0_COUNT), (1, BANK1_COUNT)):
        assert count <= 255
        d2.append(count)
        for fileno, offset in dir_entries[bank]:
            d2 += struct.pack("<Bh", fileno, offset)
    assert len(d2) == 5841
    for seq in SEQUENCES:
        d2 += struct.pack("<h", len(seq))
        for e in seq:
            d2 += struct.pack("<h", e)
    assert len(SEQUENCES) == 19 and len(d2) <= 5969
    d2 += bytes(5969 - len(d2))
    assert len(COEFFICIENTS) == 8
    d2 += le_ints(COEFFICIENTS)
    rows = []
    for r in SPEED_ROWS:
        rows += r + [0] * (10 - len(r))
    assert len(rows) == 80
    d2 += le_ints(rows)
    assert len(d2) == 6321
    d2 += bytes(int(round(100 * math.sin(math.pi * i / 256))) for i in range(256))
    assert len(d2) == 6577
    d2 += le_ints(RACE_KEYS)
    d2 += le_ints(HANDLING)
    d2 += le_ints(GRIP)
    assert len(d2) == 6789
    for row in BEHAVIOR:
        d2 += bytes(row)
    assert len(d2) == 6805
    with open(os.path.join(OUT, "D2"), "wb") as f:
        f.write(bytes(d2))


if __name__ == "__main__":
    build()
